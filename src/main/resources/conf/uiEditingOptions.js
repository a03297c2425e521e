/*
 * The global UI-editing options of the portal manager, served at /portalserver/static/conf/uiEditingOptions.js.
 * To serve a file of your own instead, name it in manager.uieditingoptions.location (backbase.properties).
 */
var uiEditingOptions = {};
