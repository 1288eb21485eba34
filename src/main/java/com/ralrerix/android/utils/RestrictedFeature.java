/*
 * Named feature constants with no data of their own, only their names and declared order.
 */
package com.ralrerix.android.utils;

public enum RestrictedFeature
{
  DisablePreventDataLeakage, ScreenShot, Email, Annotation, HttpFileStream, SendFile, OpenIn, Collaboration, UsherAuthentication, Print, CopyPaste, CameraAccess, LocationServices, CertificateServer, SaveToPhotos, AdvancedSettings, Preferences, ApplyUrl, ExternalUrl, LinkDrill
}
