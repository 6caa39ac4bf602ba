/*
 * Hides the loading indicator on the parent task's activity, then finishes that activity when the
 * task's finishAfter flag is set.
 */
package com.fenvinix.LocationPilot.viewcontroller;

class UnassignDoneRunnable implements Runnable {

    final UnassignOrderTask outer;

    UnassignDoneRunnable(UnassignOrderTask parent) {
        this.outer = parent;
    }

    @Override
    public void run() {
        outer.activity.hideLoading();
        if(outer.finishAfter) {
            outer.activity.finish();
        }
    }
}
