package com.drabelor.util;

import com.drabelor.session.Session;

import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;

public class SecurityUtils {

	/**
	 * bcrypt cost factor: 4 means 2^4 = 16 rounds of key setup per hash.
	 */
	private static final int DEFAULT_BCRYPT_LOG_ROUNDS = 4;

	private SecurityUtils(){}

	/**
	 * BCrypts an unlock code with a salt derived from {@link BCrypt#gensalt(int)}
	 * @param unlockCode unlock code to hash
	 * @return bcrypted unlock code
	 */
	public static String hashUnlockCode(String unlockCode){
		return BCrypt.hashpw(unlockCode, BCrypt.gensalt(DEFAULT_BCRYPT_LOG_ROUNDS));
	}

	public static boolean isUnlockCodeValid(String unlockCode, Session session){
		// checkpw reuses the salt and cost stored inside the hash, so no separate salt is kept.
		return BCrypt.checkpw(unlockCode, session.getSessionPreferences().getUnlockCodeHash());
	}

	/**
	 * Checks that the pin is four digits and not a run of increasing, decreasing or repeated digits.
	 * @param pin Pin to check
	 * @return True if conforms. False if not
	 */
	public static boolean isPinSecure(String pin) {
		boolean valid = false;
		// A null pin throws here. Anything other than exactly four numeric characters is rejected.
		if(pin.length() == 4 && StringUtils.isNumeric(pin)) {
			boolean increasing = true;
			boolean decreasing = true;
			boolean flat = true;
			char[] chars = pin.toCharArray();
			int last = chars[0];
			int current;
			for(int i = 1; i < 4; i++) {
				current = chars[i];
				int diff = current - last;
				if(diff != 1) {
					increasing = false;
				}
				if(diff != -1) {
					decreasing = false;
				}
				if(diff != 0) {
					flat = false;
				}
				last = chars[i];
			}
			// A 9-to-0 step has a difference of -9, not 1, so the wrap-around runs 7890 and 0987
			// are named explicitly. "1234", "4321" and "7777" fail, while "1357" passes.
			if(!(increasing || decreasing || flat || "7890".equals(pin) || "0987".equals(pin))) {
				valid = true;
			}
		}
		return valid;
	}
}
