package com.brilerel.ztune.usb.accessory;

/**
 * Receives whether a USB permission request was granted.
 */
public interface OnUsbPermissionChangedListener {
	/**
	 * 权限修改的回调
	 * @param permission 权限判定结果
	 */
	public void onUsbPermissionChanged(boolean permission);

}
