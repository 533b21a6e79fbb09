package com.metsci.osppre;

/**
 * Stand-in for the planning core's request for a motion model's attributes (outside code that no
 * registry serves): the motion model's name.
 */
public class MotionModelAttrsRequest {

    private String motionModelName;

    public String getMotionModelName() {
        return motionModelName;
    }

    public void setMotionModelName(String motionModelName) {
        this.motionModelName = motionModelName;
    }
}
