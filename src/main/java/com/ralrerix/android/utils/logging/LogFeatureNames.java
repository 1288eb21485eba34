/*
 * Exposes the names of four MSTRLogFeature entries as string constants, copied when this class is
 * initialised.
 */
package com.ralrerix.android.utils.logging;

public class LogFeatureNames {
	public static final String rsdExecutionName = MSTRLogFeature.RSDExecution.name;
	public static final String offlineTransactionName = MSTRLogFeature.OfflineTransaction.name;
	public static final String libraryPageName = MSTRLogFeature.LibraryPage.name;
	public static final String dossierExecutionName = MSTRLogFeature.DossierExecution.name;
}
