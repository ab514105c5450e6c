/*
 * Immutable holder of one account-service user: the constructor sets all seven fields and only
 * getters follow, so a changed value needs a new object.
 */
package com.syvaria.account.service.vo;

/** A user of the account service, as kept in the syvaria_user table. */
public class SyvariaUCUser {
    private final String account;
    private final String name;
    private final String identityCard;
    private final String openId;
    private final String headImage;
    private final int age;
    private final int sex;

    /**
     * The arguments are taken in field order with no checks, and null strings are stored as given.
     */
    public SyvariaUCUser(String account, String name, String identityCard, String openId, String headImage,
            int age, int sex) {
        this.account = account;
        this.name = name;
        this.identityCard = identityCard;
        this.openId = openId;
        this.headImage = headImage;
        this.age = age;
        this.sex = sex;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    public String getOpenId() {
        return openId;
    }

    public String getHeadImage() {
        return headImage;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }
}
