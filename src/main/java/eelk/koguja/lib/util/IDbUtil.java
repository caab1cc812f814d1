/*
 * Database-related constants shared by the services: the permission levels whose codes the
 * check_user_* and set_user_cong functions take.
 */
package eelk.koguja.lib.util;

public interface IDbUtil {
	enum Permission {
		Read(0), Write(1), Admin(2);

		private final int code;

		Permission(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
