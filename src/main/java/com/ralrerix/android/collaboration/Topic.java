package com.ralrerix.android.collaboration;

public class Topic {
}
