package com.ralrerix.android.request;

/**
 * A request task that adds nothing to {@link BaseRequestTask}.
 */
public class EmptyRequest extends BaseRequestTask {}
