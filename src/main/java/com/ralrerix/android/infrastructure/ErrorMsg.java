/*
 * Plain holder for an error's code text, numeric server code and message, alongside named integer
 * and string error-code constants.
 */
package com.ralrerix.android.infrastructure;

public class ErrorMsg
{
	public static final int DOSSIER_RENAME_ERROR_1 = 0x8004406F;
	public static final int DOSSIER_RENAME_ERROR_2 = 0x80041023;
	
	public static final int DOSSIER_USE_MOBILE_PRIVILEGE_ERROR_1 = 0x8000106B;
	public static final int DOSSIER_USE_MOBILE_PRIVILEGE_ERROR_2 = 0x80042578;

	public String code;
	public int	iServerCode; 
	public String message;

	public static final String ERR014 = "ERR014";
}
