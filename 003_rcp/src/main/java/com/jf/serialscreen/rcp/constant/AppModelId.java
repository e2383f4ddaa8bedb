/*
 * Collects, as string constants, the IDs of Eclipse 4 application-model elements: add-ons, the
 * application, binding contexts, a browser part and the main trimmed window. Model lookups can
 * then use these constants instead of repeated literals.
 */
package com.jf.serialscreen.rcp.constant;

public class AppModelId {
	/**
	 * Add-on IDs for the core command, key-binding and context services.
	 */
	public final static String ADDON_ORG_ECLIPSE_E4_CORE_COMMANDS_SERVICE		= "org.eclipse.e4.core.commands.service";
	public final static String ADDON_ORG_ECLIPSE_E4_UI_BINDINGS_SERVICE			= "org.eclipse.e4.ui.bindings.service";
	public final static String ADDON_ORG_ECLIPSE_E4_UI_CONTEXTS_SERVICE			= "org.eclipse.e4.ui.contexts.service";
	
	/**
	 * Add-on IDs that connect commands, bindings, contexts and handlers to the workbench model.
	 */
	public final static String ADDON_ORG_ECLIPSE_E4_UI_WORKBENCH_BINDINGS_MODEL		= "org.eclipse.e4.ui.workbench.bindings.model";
	public final static String ADDON_ORG_ECLIPSE_E4_UI_WORKBENCH_COMMANDS_MODEL		= "org.eclipse.e4.ui.workbench.commands.model";
	public final static String ADDON_ORG_ECLIPSE_E4_UI_WORKBENCH_CONTEXTS_MODEL		= "org.eclipse.e4.ui.workbench.contexts.model";
	public final static String ADDON_ORG_ECLIPSE_E4_UI_WORKBENCH_HANDLER_MODEL		= "org.eclipse.e4.ui.workbench.handler.model";
	
	public final static String APPLICATION_ORG_ECLIPSE_E4_APPLICATION			= "org.eclipse.e4.application";
	
	
	/**
	 * Binding-context IDs; dialogAndWindow covers key bindings active in both dialogs and windows.
	 */
	public final static String BINDINGCONTEXT_ORG_ECLIPSE_UI_CONTEXTS_DIALOG  = "org.eclipse.ui.contexts.dialog";
	public final static String BINDINGCONTEXT_ORG_ECLIPSE_UI_CONTEXTS_DIALOGANDWINDOW	= "org.eclipse.ui.contexts.dialogAndWindow";
	public final static String BINDINGCONTEXT_ORG_ECLIPSE_UI_CONTEXTS_WINDOW	= "org.eclipse.ui.contexts.window";
	
	
	/**
	 * ID of the browser part.
	 */
	public final static String PART_RCP_PART_BROWSER			= "rcp.part.browser";
	
	/**
	 * ID of the main trimmed window.
	 */
	public final static String TRIMMEDWINDOW_ORG_ECLIPSE_E4_WINDOW_MAIN		= "org.eclipse.e4.window.main";
}
