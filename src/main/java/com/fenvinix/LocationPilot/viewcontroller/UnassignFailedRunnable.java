package com.fenvinix.LocationPilot.viewcontroller;

class UnassignFailedRunnable implements Runnable {

    final UnassignOrderTask outer;

    UnassignFailedRunnable(UnassignOrderTask parent) {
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
