/*
 * Maps a launcher entry, given as package plus class, to the real app that should stand in for it,
 * called the truth app here. Policies are read once from a JSON asset at construction into a map
 * keyed "package@class", and each policy lists substitute components, intents and labels that are
 * tried in that order against PackageManager. getTruthApp first asks AppConfig, which reads a
 * per-key value from preferences and falls back to a system config file. It analyzes only on a
 * miss, saving any result back to preferences and reporting an event. prepare must run before
 * getInstance returns a usable object.
 */
package com.syvaria.home.foundation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.syvaria.home.launcher.util.NamedValueReader;
import com.syvaria.home.launcher.util.PrefOperater;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.webengine.utils.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分析应用包名
 * 
 */
public class AppFinder {

	private static final JLogger logger = JLogger.getLogger("AppFinder");

	/**
	 * Name of the asset holding the JSON array of policies.
	 */
	private static final String APPFINDER_POLICY_NAME = "appfinder_policy";

	/**
	 * Keyed by getKey(pn, cn) and filled only during construction, so its key set alone decides
	 * which entries count as sub apps.
	 */
	private HashMap<String, Policy> mPolicyMap = new HashMap<String, Policy>();
	private Context mContext;
	private AppConfig mAppConfig;

	private static final Object sInstanceLocker = new Object();
	private static AppFinder sInstance = null;

	/**
	 * Creates the single instance under the lock; later calls keep the first instance and ignore
	 * their context. getInstance returns null until this has run.
	 */
	public static void prepare(Context context) {
		synchronized (sInstanceLocker) {
			if (null == sInstance) {
				sInstance = new AppFinder(context);
			}
		}
	}

	public static AppFinder getInstance() {
		return sInstance;
	}

	private AppFinder(Context context) {
		mContext = context;
		mAppConfig = new AppConfig(mContext);
		load();
	}

	/**
	 * A failure opening or reading the asset is printed and leaves the policy map empty, so every
	 * later analysis finds nothing.
	 */
	private void load() {
		try {
			InputStream in = mContext.getAssets().open(APPFINDER_POLICY_NAME);
			String content = FileUtil.readToString(in);
			loadPolicies(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an array of objects with string fields pn, cn and system and an object field policy.
	 * A missing field throws out of the loop, so entries after a bad one are not loaded.
	 */
	private void loadPolicies(String content) {
		try {
			JSONArray jsonArr = new JSONArray(content);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				String pn = jsonObj.getString("pn");
				String cn = jsonObj.getString("cn");

				if (TextUtils.isEmpty(pn)) {
					pn = mContext.getPackageName();
				}

				// Only the text "true", in any letter case, gives true; anything else gives false.
				boolean isSystem = Boolean.parseBoolean(jsonObj
						.getString("system"));

				// 加载策略
				Policy policy = parsePolicy(jsonObj.getJSONObject("policy"));
				if (null != policy) {
					policy.isSystem = isSystem;
					String key = getKey(pn, cn);
					// A later entry with the same pn and cn replaces the earlier one.
					mPolicyMap.put(key, policy);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The arrays sub, intent and label are all required; if any is missing the whole policy
	 * becomes null and its entry is skipped, while a single unparsable intent URI is only dropped
	 * on its own.
	 */
	private Policy parsePolicy(JSONObject json) {
		Policy policy = null;
		try {
			if (null == json) {
				return null;
			}

			policy = new Policy();
			JSONArray subsArr = json.getJSONArray("sub");
			for (int i = 0; i < subsArr.length(); i++) {
				JSONObject subsObj = subsArr.getJSONObject(i);
				String pn = subsObj.getString("pn");
				String cn = subsObj.getString("cn");

				if (TextUtils.isEmpty(pn)) {
					pn = mContext.getPackageName();
				}

				if (!TextUtils.isEmpty(pn)) {
					if (null == cn) {
						cn = "";
					}
					// A substitute with an empty class name stands for any launcher activity of
					// that package, as analyzeSubstitute handles it.
					ComponentName cName = new ComponentName(pn, cn);
					policy.substitutes.add(cName);
				}
			}

			JSONArray intentArr = json.getJSONArray("intent");
			for (int i = 0; i < intentArr.length(); i++) {
				String intentStr = intentArr.getString(i);
				try {
					Intent intent = Intent.parseUri(intentStr, 0);
					if (null != intent) {
						policy.intents.add(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONArray labelArr = json.getJSONArray("label");
			for (int i = 0; i < labelArr.length(); i++) {
				String label = labelArr.getString(i);
				if (!TextUtils.isEmpty(label)) {
					policy.labels.add(label);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// 解析失败
			policy = null;
		}

		return policy;
	}

	/**
	 * True only when a policy exists for this exact pair; stored truth apps are not consulted.
	 */
	public boolean isSubApp(String packageName, String className) {
		String key = getKey(packageName, className);
		return mPolicyMap.containsKey(key);
	}

	/**
	 * A stored or configured value always wins over analysis. On a miss the event is reported even
	 * when nothing was found, with empty strings for the truth fields, and since nothing is then
	 * stored the next call analyzes again.
	 */
	public ComponentName getTruthApp(String packageName, String className) {
		ComponentName truthCn = findInCache(packageName, className);
		if (null == truthCn) {
			truthCn = analyze(packageName, className);
			if (null != truthCn) {
				mAppConfig.setTruthApp(packageName, className,
						truthCn.getPackageName(), truthCn.getClassName());
			}

            Map<String, String> param = new HashMap<String, String>();
            param.put("subpn", packageName);
            param.put("subcn", className);
            String truthpn = truthCn == null ? "" : truthCn.getPackageName();
            param.put("truchpn", truthpn);
            String truthcn = truthCn == null ? "" : truthCn.getClassName();
            param.put("truchcn", truthcn);
            EventReporter.getInstance().writeEvent("sub_app_find", "", param);
		}
		return truthCn;
	}

    /**
     * Reverse lookup: scans the policy keys for one whose stored truth app equals the given pair
     * and parses that key back into a component, giving null when none matches. HashMap order is
     * unspecified, so when several keys share the same truth app, which one is returned is not
     * fixed.
     */
    public ComponentName getSubApp(String packageName, String className) {
        ComponentName truthCn = new ComponentName(packageName, className);
        String retKey = null;

        Set<String> keySet = mPolicyMap.keySet();
        if (keySet != null) {
            for (String key : keySet) {
                ComponentName tmpTruthCn = mAppConfig.getTruthApp(key);
                if (tmpTruthCn != null && tmpTruthCn.equals(truthCn)) {
                    retKey = key;
                    break;
                }
            }
        }

        return mAppConfig.parse(retKey);
    }

	/**
	 * Because getTruthApp checks the stored value first, a value set here takes precedence over
	 * later analysis.
	 */
	public void setTruthApp(String packageName, String className,
			String truthPackageName, String truthClassName) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("subpn", packageName);
        param.put("subcn", className);
        param.put("truchpn", truthPackageName);
        param.put("truchcn", truthClassName);
        EventReporter.getInstance().writeEvent("sub_app_set", "", param);
		mAppConfig.setTruthApp(packageName, className, truthPackageName,
				truthClassName);
	}

    /**
     * Adds one component for each policy key with a stored or configured truth app, so the same
     * app may appear more than once.
     */
    public List<ComponentName> getAllTruthApp() {
        Set<String> keySet = mPolicyMap.keySet();

        List<ComponentName> cnList = new ArrayList<ComponentName>();
        if (keySet != null) {
            for (String key : keySet) {
                ComponentName tmpTruthCn = mAppConfig.getTruthApp(key);
                if (tmpTruthCn != null) {
                    cnList.add(tmpTruthCn);
                }
            }
        }

        return cnList;
    }

    public void clearTruthAppRecord(String pn, String cn) {
        mAppConfig.clearApp(pn, cn);
    }

	private ComponentName findInCache(String packageName, String className) {
		return mAppConfig.getTruthApp(packageName, className);
	}

	/**
	 * Substitutes, intents and labels are tried in that order and the first non-null result is
	 * returned; with no policy for the pair the result is null.
	 */
	private ComponentName analyze(String packageName, String className) {
		String key = getKey(packageName, className);
		Policy policy = mPolicyMap.get(key);
		ComponentName truthApp = null;
		if (null != policy) {
			truthApp = analyzeSubstitute(policy.substitutes, policy.isSystem);
			if (null != truthApp) {
				return truthApp;
			}
			truthApp = analyzeIntent(policy.intents, policy.isSystem);
			if (null != truthApp) {
				return truthApp;
			}
			truthApp = analyzeLabel(policy.labels, policy.isSystem);
			if (null != truthApp) {
				return truthApp;
			}
		}
		return truthApp;
	}

	/**
	 * Substitutes are tried in list order and the first one that resolves to a qualifying activity
	 * wins. When isSystem is set, only activities whose ResolveInfo system flag is set qualify;
	 * otherwise the first resolved activity is taken.
	 */
	private ComponentName analyzeSubstitute(List<ComponentName> substitutes,
			boolean isSystem) {
		if (null != substitutes && !substitutes.isEmpty()) {
			PackageManager pm = mContext.getPackageManager();
			for (ComponentName cName : substitutes) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// An empty class name limits the launcher query to the package, while a full name
				// resolves that exact component.
				if (TextUtils.isEmpty(cName.getClassName())) {
					intent.setPackage(cName.getPackageName());
				} else {
					intent.setComponent(cName);
				}

				List<ResolveInfo> infoList = pm.queryIntentActivities(intent,
						0);
				if (null != infoList && !infoList.isEmpty()) {
					ComponentName retCn = null;
					for (ResolveInfo info : infoList) {
						if (isSystem) {
							if (info.system) {
								retCn = new ComponentName(
										info.activityInfo.packageName,
										info.activityInfo.name);
								break;
							}
						} else {
							retCn = new ComponentName(info.activityInfo.packageName,
									info.activityInfo.name);
							break;
						}
					}
					if (null != retCn) {
						return retCn;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each policy intent is resolved exactly as parsed, with the same isSystem filter as for
	 * substitutes.
	 */
	private ComponentName analyzeIntent(List<Intent> intents, boolean isSystem) {
		if (null != intents && !intents.isEmpty()) {
			PackageManager pm = mContext.getPackageManager();
			ComponentName retCn = null;
			for (Intent intent : intents) {
				List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
				if (null != infoList && !infoList.isEmpty()) {
					for (ResolveInfo info : infoList) {
						if (isSystem) {
							if (info.system) {
								retCn = new ComponentName(
										info.activityInfo.packageName,
										info.activityInfo.name);
								break;
							}
						} else {
							retCn = new ComponentName(info.activityInfo.packageName,
									info.activityInfo.name);
							break;
						}
					}
				}
			}
			return retCn;
		}
		return null;
	}

	/**
	 * Loads the label of every launcher activity and compares it with the policy labels by exact,
	 * case-sensitive equality, returning the first match in PackageManager's order that passes the
	 * isSystem filter.
	 */
	private ComponentName analyzeLabel(List<String> labels, boolean isSystem) {
		if (null != labels && !labels.isEmpty()) {
			PackageManager pm = mContext.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo app : appList) {
				String label = app.activityInfo.loadLabel(pm).toString();
				if (labels.contains(label)) {
					if (isSystem) {
						if (app.system) {
							return new ComponentName(
									app.activityInfo.packageName,
									app.activityInfo.name);
						}
					} else {
						return new ComponentName(app.activityInfo.packageName,
								app.activityInfo.name);
					}
				}
			}
			return null;
		}
		return null;
	}

	private String getKey(String pn, String cn) {
		return pn + "@" + cn;
	}

	/**
	 * isSystem comes from the entry's system field and limits every kind of match to activities
	 * flagged as system.
	 */
	private static class Policy {
		boolean isSystem;
		List<ComponentName> substitutes = new ArrayList<ComponentName>();
		List<Intent> intents = new ArrayList<Intent>();
		List<String> labels = new ArrayList<String>();
		List<String> packageFlag = new ArrayList<String>();
	}

	/**
	 * Truth apps are stored as "pn@cn" values under "pn@cn" keys. Writes go only to the
	 * appfinder_config preferences, while reads also fall back to a fixed system file.
	 */
	private class AppConfig {
		private Context mContext;
		private PrefOperater mPrefOper;
		private NamedValueReader mNVReader;

		private AppConfig(Context context) {
			mContext = context;
			mPrefOper = new PrefOperater(mContext, "appfinder_config");
			mNVReader = new NamedValueReader(mContext,
					"/system/etc/syvaria/appfinder_config", "");
		}

		private ComponentName getTruthApp(String pn, String cn) {
			String key = getKey(pn, cn);
			// The preference value wins, and the system file's value for the same key serves as
			// the default.
			String truthApp = mPrefOper.getString(key,
					mNVReader.readStringValue(key, null));
			return parse(truthApp);
		}

        /**
         * Same lookup, but it takes a key that is already built, such as one taken from the policy
         * map.
         */
        private ComponentName getTruthApp(String key) {
            String truthApp = mPrefOper.getString(key,
                    mNVReader.readStringValue(key, null));
            return parse(truthApp);
        }

		private void setTruthApp(String pn, String cn, String truthPn,
				String truthCn) {
			String key = AppFinder.this.getKey(pn, cn);
			String value = AppFinder.this.getKey(truthPn, truthCn);
			mPrefOper.putString(key, value);
		}

        /**
         * Writes null for the key instead of a "pn@cn" value.
         */
        private void clearApp(String pn, String cn) {
            String key = AppFinder.this.getKey(pn, cn);
            mPrefOper.putString(key, null);
        }

        private ComponentName parse(String key) {
            ComponentName cn = null;
            if (TextUtils.isEmpty(key)) {
                return null;
            } else {
                int index = key.indexOf("@");
                if (index > 0) {
                    String pn = key.substring(0, index);
                    String cls = key.substring(index + 1);
                    cn = new ComponentName(pn, cls);
                }
                return cn;
            }
        }
	}
}
