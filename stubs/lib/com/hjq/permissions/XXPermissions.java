// Stand-in for XXPermissions (com.hjq.permissions): checks the granted permissions and asks the user
// for the missing ones through a headless Fragment that receives onRequestPermissionsResult.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XXPermissions {
	private final Activity activity;
	private final List<String> permissions = new ArrayList<>();
	private boolean constant;

	private XXPermissions(Activity activity) {
		this.activity = activity;
	}

	public static XXPermissions with(Activity activity) {
		return new XXPermissions(activity);
	}

	/** 被拒绝后继续申请，直到用户授权或者永久拒绝 */
	public XXPermissions constantRequest() {
		constant = true;
		return this;
	}

	public XXPermissions permission(String... permissions) {
		Collections.addAll(this.permissions, permissions);
		return this;
	}

	public XXPermissions permission(String[] group, String... permissions) {
		permission(group);
		return permission(permissions);
	}

	public void request(OnPermission call) {
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			call.hasPermission(new ArrayList<>(permissions), true);
			return;
		}
		PermissionFragment fragment = new PermissionFragment();
		fragment.permissions = permissions;
		fragment.missing = missing;
		fragment.constant = constant;
		fragment.call = call;
		fragment.setRetainInstance(true);
		activity.getFragmentManager().beginTransaction()
				.add(fragment, PermissionFragment.class.getName()).commitAllowingStateLoss();
	}

	/** 打开本应用的系统设置页 */
	public static void gotoPermissionSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)));
	}

	/** 无界面的 Fragment：发出申请并接收结果 */
	public static final class PermissionFragment extends Fragment {
		List<String> permissions, missing;
		boolean constant;
		OnPermission call;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestPermissions(missing.toArray(new String[0]), 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
			List<String> granted = new ArrayList<>();
			List<String> denied = new ArrayList<>();
			for (String p : permissions) {
				if (getActivity().checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
					granted.add(p);
				} else {
					denied.add(p);
				}
			}
			boolean quick = false;
			for (String p : denied) {
				quick |= !shouldShowRequestPermissionRationale(p);
			}
			if (constant && !denied.isEmpty() && !quick) {
				requestPermissions(denied.toArray(new String[0]), 1);
				return;
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			if (!granted.isEmpty()) {
				call.hasPermission(granted, denied.isEmpty());
			}
			if (!denied.isEmpty()) {
				call.noPermission(denied, quick);
			}
		}
	}
}
