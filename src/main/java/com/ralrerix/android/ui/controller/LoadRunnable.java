/*
 * Runs postActionToGroup for one child controller on a background thread, passing a ChildRunnable
 * so the shared Counter gets that child's arrival once the child's action runs.
 */
package com.ralrerix.android.ui.controller;

import java.util.List;

class LoadRunnable implements Runnable {
    final boolean animated;
    final boolean groupOnly;
    final ControllerNode.Counter counter;
    final ViewController node;
    final List group;

    LoadRunnable(ControllerNode owner, ControllerNode.Counter counter, ViewController node, boolean animated, boolean groupOnly, List group) {
        this.counter = counter;
        this.node = node;
        this.animated = animated;
        this.groupOnly = groupOnly;
        this.group = group;
    }

    @Override
    public void run() {
        ChildRunnable child = new ChildRunnable(this);
        node.postActionToGroup(child, animated, groupOnly, group);
    }
}
