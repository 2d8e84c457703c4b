package com.pelvaria.ares;

/**
 * Class CFxGetValueDialog
 *
 * The dialog type that CFxUserIO.showGetValueDialog takes; it asks as CFxGetStringDialog does.
 */
public class CFxGetValueDialog extends CFxGetStringDialog {}
