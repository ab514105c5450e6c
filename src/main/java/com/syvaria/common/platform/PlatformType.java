/*
 * Lists the device platforms the app tells apart, with a numeric conversion and family checks that
 * decide which platform manager gets built.
 */
package com.syvaria.common.platform;

public enum PlatformType {
    UNKNOWN,
    GENERAL,
    
    SYVARIA,
    DESAY,
    
    REDMI2,
    REDMI3,
    REDMI2A,
    REDMI2S,
    REDMI3QcomLTE,
	REDMI2SMtkLTE,
	REDMI2SLCLTE,
	REDMI2XQcomLTE,
	J1,
	REDMI3X,
	REDMI2XLC,
	REDMINEWPLATFORM,
	
	SAMSUNG_I909,
	COOLPAD_8675,
	VIVO_Y33,
	J2S;
	
    /**
     * The number is the constant's declaration position; for example, GENERAL is 1 and REDMI2 is
     * 4. Inserting or reordering constants therefore shifts every number after that point.
     */
    public int toNumber(){
        return this.ordinal();
    }
    
    /**
     * Overloads the generated valueOf(String). Codes 1 to 19 are mapped one by one, and any other
     * value, including 0 and negatives, gives UNKNOWN.
     */
    public static PlatformType valueOf(int desc){
        switch(desc){
        case 1: return PlatformType.GENERAL;
        case 2: return PlatformType.SYVARIA;
        case 3: return PlatformType.DESAY;
        case 4: return PlatformType.REDMI2;
        case 5: return PlatformType.REDMI3;
        case 6: return PlatformType.REDMI2A;
        case 7: return PlatformType.REDMI2S;
        case 8: return PlatformType.REDMI3QcomLTE;
        case 9: return PlatformType.REDMI2SMtkLTE;
		case 10:return PlatformType.REDMI2SLCLTE;
		case 11:return PlatformType.REDMI2XQcomLTE;
		case 12:return PlatformType.J1;
		case 13:return PlatformType.REDMI3X;
		case 14:return PlatformType.REDMI2XLC;
		case 15:return PlatformType.REDMINEWPLATFORM;
		
	   	case 16:return PlatformType.SAMSUNG_I909;
	   	case 17:return PlatformType.COOLPAD_8675;
	   	case 18:return PlatformType.J2S;
	   	case 19:return PlatformType.VIVO_Y33;
        }
        return PlatformType.UNKNOWN; 
    }

    /**
     * True for all eleven REDMI constants; Plaforms uses this to try HMOemFactory before its
     * generic switch.
     */
    public boolean isXiaoMiPlatform() {
        return this == REDMI2 || this == REDMI2A || this == REDMI3 || this == REDMI2S || this == REDMI2SMtkLTE || this == REDMI2SLCLTE || this == REDMI3QcomLTE ||this == REDMI2XQcomLTE || this == REDMI3X || this == REDMI2XLC || this == REDMINEWPLATFORM;
    }
    
    /**
     * Covers SYVARIA and DESAY. J1 and J2S are matched by isSyvariaPlatform instead.
     */
    public boolean isDesayPlatform() {
        return this == SYVARIA || this == DESAY;
    }
    
    public boolean isSyvariaPlatform() {
        return this == J1 || this == J2S;
    }
    
}
