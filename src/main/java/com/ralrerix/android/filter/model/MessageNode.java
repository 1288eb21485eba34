package com.ralrerix.android.filter.model;

import java.util.List;

/**
 * Message with severity, error, retry and timeout data, along with its dismissal state.
 */
public interface MessageNode extends LayoutElement {
     boolean isHandled();

     boolean isSticky();

     List<String> getDetails();

     boolean isLocked();

     boolean isDismissed();

     boolean isError();

     boolean isWarning();

     String getSource();

     int getLevel();

     String getDescription();

     boolean isInfo();

     String getAction();

     String getMessageId();

     int getPriority();

     int getWarningCount();

     String getSeverity();

     boolean isRepeatable();

     String getMessage();

     int getIndex();

     /**
      * setDismissed is the only setter; all other message state is read-only through this
      * interface.
      */
     void setDismissed(boolean dismissed);

     String getCode();

     int getErrorCode();

     boolean isAcknowledged();

     int getRetryCount();

     boolean isRetryable();

     int getCount();

     int getTimeout();

     String getHelpUrl();

     String getTitle();

     boolean isFatal();

     boolean isButtonMode();

     boolean isMultiColumn();
}
