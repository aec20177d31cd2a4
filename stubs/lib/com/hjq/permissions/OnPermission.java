// Stand-in for XXPermissions' OnPermission (com.hjq.permissions): the result of a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

	/** granted 已授予的权限，isAll 是否全部授予 */
	void hasPermission(List<String> granted, boolean isAll);

	/** denied 被拒绝的权限，quick 是否有权限被永久拒绝 */
	void noPermission(List<String> denied, boolean quick);
}
