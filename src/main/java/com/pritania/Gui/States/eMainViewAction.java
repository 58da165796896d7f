/*
 * Holds the string action-command values used by the main view's controls. Each constant is a
 * distinct lowercase string, so a received command maps to exactly one action.
 */
package com.pritania.Gui.States;

/**
 * ActionConstants for main view.
 */
public class eMainViewAction {
	public static final String NEXT              = "next";
	public static final String BACK              = "back";
	public static final String CLOSE             = "close";
    public static final String CANCEL            = "cancel";
	public static final String BROWSE            = "browse";  //pressed "browse' button
	public static final String REMEMBER          = "remember";
	/**
	 * The beta and alpha values are the commands for the two release-channel toggles.
	 */
	public static final String BETA_ENABLED      = "beta";
	public static final String ALPHA_ENABLED     = "alpha";
	public static final String FRESH_ENABLED     = "fresh";   //fresh installation
	public static final String NEW_DIR_SELECTED  = "new-dir";
};
