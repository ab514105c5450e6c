/*
 * Works out the device's PlatformType by running an ordered list of policies and returning the
 * type of the first one that matches, or GENERAL if none do. Ten policies read a static boolean
 * flag from miui.os.Build by reflection, and one only checks that the class loads. The other five
 * ask RomTypeManager or TransparentBackgroundUtil. The reflection helpers swallow exceptions and
 * return null, so a missing class, field or value counts as no match, and the registration order
 * in init is the priority order.
 */
package com.syvaria.common.platform;

import com.syvaria.home.launcher.util.RomTypeManager;
import com.syvaria.message.center.util.TransparentBackgroundUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

class PlatformsAnalyzer {

	private ArrayList<PlatformPolicy> mOemPolicies = new ArrayList<PlatformPolicy>();

	PlatformsAnalyzer() {
		init();
	}

	/**
	 * Never returns UNKNOWN; a device that no policy claims is reported as GENERAL.
	 */
	public PlatformType analyze() {
		for (PlatformPolicy policy : mOemPolicies) {
			if (policy.check()) {
				return policy.mOemType;
			}
		}
		return PlatformType.GENERAL;
	}

	/**
	 * An inner class, so each policy can use the enclosing analyzer's helpers, and the outer
	 * analyze can read its private mOemType directly.
	 */
	abstract class PlatformPolicy {
		private PlatformType mOemType;

		public PlatformPolicy(PlatformType oemType) {
			this.mOemType = oemType;
		}

		// Returns true if the current device matches this platform.
		abstract boolean check();
	}

	/**
	 * Narrower MIUI flags come before broader ones. REDMI2A, REDMI2SMtkLTE and REDMI2SLCLTE are
	 * checked before REDMI2S, which comes before REDMI2, and REDMI3QcomLTE comes before REDMI3. So
	 * a device that sets both IS_HONGMI_TWO_S and IS_HONGMI_TWO is reported as REDMI2S.
	 */
	private void init() {
		register(new PlatformPolicy(PlatformType.REDMI2A) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWO_A");
					if (field != null) {
						// The flag is static, hence the null receiver. A null value means the read
						// failed and counts as no match.
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});
		
		register(new PlatformPolicy(PlatformType.REDMI2SMtkLTE) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWOS_LTE_MTK");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});
		
		register(new PlatformPolicy(PlatformType.REDMI2SLCLTE) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWO_S_TDDLTE_LC");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});

		register(new PlatformPolicy(PlatformType.REDMI2S) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWO_S");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});

		register(new PlatformPolicy(PlatformType.REDMI2) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWO");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});

		register(new PlatformPolicy(PlatformType.REDMI3QcomLTE) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_THREE_LTE");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});

		register(new PlatformPolicy(PlatformType.REDMI3) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_THREE");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});
		
		register(new PlatformPolicy(PlatformType.REDMI2XQcomLTE) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWOX");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});
		
		register(new PlatformPolicy(PlatformType.REDMI3X) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_THREEX");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});

		
		register(new PlatformPolicy(PlatformType.REDMI2XLC) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					Field field = getField(clazz, "IS_HONGMI_TWOX_LC");
					if (field != null) {
						Object value = getFieldValue(null, field);
						if (value != null) {
							return (Boolean) value;
						}
					}
				}
				return false;
			}
		});
		
		// Matches any device where miui.os.Build loads, which catches MIUI devices that no earlier
		// flag identified. Because it sits before the remaining policies, such a device is never
		// checked as J2S, J1, SAMSUNG_I909, COOLPAD_8675 or VIVO_Y33.
		register(new PlatformPolicy(PlatformType.REDMINEWPLATFORM) {
			@Override
			boolean check() {
				Class<?> clazz = getMiuiBuild();
				if (clazz != null) {
					return true;
				}
				return false;
			};
		});
		
		register(new PlatformPolicy(PlatformType.J2S) {
			@Override
			boolean check() {
				return RomTypeManager.getInstance().isJ2S();
			}
		});
		
		register(new PlatformPolicy(PlatformType.J1) {
			@Override
			boolean check() {
				return TransparentBackgroundUtil.isSyvariaPhone();
			}
		});
		
		register(new PlatformPolicy(PlatformType.SAMSUNG_I909) {
			@Override
			boolean check() {
				return RomTypeManager.getInstance().isSamsungI909();
			}
		});
		
		register(new PlatformPolicy(PlatformType.COOLPAD_8675) {
			@Override
			boolean check() {
				return RomTypeManager.getInstance().isCoolpad8675();
			}
		});
		
		register(new PlatformPolicy(PlatformType.VIVO_Y33) {
			@Override
			boolean check() {
				return RomTypeManager.getInstance().isVivoY33();
			}
		});
		
	}

	private void register(PlatformPolicy policy) {
		mOemPolicies.add(policy);
	}

	/**
	 * Returns null when the class cannot be loaded, and every MIUI-based policy treats that as no
	 * match.
	 */
	private Class<?> getMiuiBuild() {
		Class<?> clazz = null;
		try {
			clazz = Class.forName("miui.os.Build");
		} catch (Exception e) {
		}
		return clazz;
	}

	/**
	 * Class.getField finds only public fields, inherited ones included; any failure gives null.
	 */
	private Field getField(Class<?> clazz, String fieldName) {
		Field field = null;
		try {
			field = clazz.getField(fieldName);
		} catch (Exception e) {
		}

		return field;
	}

	private Object getFieldValue(Object obj, Field field) {
		Object value = null;
		try {
			value = field.get(obj);
		} catch (Exception e) {
		}

		return value;
	}
}
