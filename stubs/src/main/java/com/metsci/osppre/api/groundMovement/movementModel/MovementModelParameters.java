package com.metsci.osppre.api.groundMovement.movementModel;

/**
 * Stand-in for the planning core's movement model parameters (outside code that no registry
 * serves): turn angles between legs (degrees), the longest leg (m), and the awareness and move
 * radii (m). The default instance holds the values of the core's default parameter file
 * (MovementModelParameters.json in this module's resources).
 */
public class MovementModelParameters {

    private double minTurnDeg;
    private double maxTurnDeg;
    private double maxLegLength;
    private double awarenessR;
    private double moveR;

    public static MovementModelParameters getDefaultInstance() {
        try (java.io.InputStream in = MovementModelParameters.class.getResourceAsStream("MovementModelParameters.json")) {
            return new com.fasterxml.jackson.databind.ObjectMapper().readValue(in, MovementModelParameters.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Default movement model parameters could not be read", e);
        }
    }

    public double getMinTurnDeg() {
        return minTurnDeg;
    }

    public void setMinTurnDeg(double minTurnDeg) {
        this.minTurnDeg = minTurnDeg;
    }

    public double getMaxTurnDeg() {
        return maxTurnDeg;
    }

    public void setMaxTurnDeg(double maxTurnDeg) {
        this.maxTurnDeg = maxTurnDeg;
    }

    public double getMaxLegLength() {
        return maxLegLength;
    }

    public void setMaxLegLength(double maxLegLength) {
        this.maxLegLength = maxLegLength;
    }

    public double getAwarenessR() {
        return awarenessR;
    }

    public void setAwarenessR(double awarenessR) {
        this.awarenessR = awarenessR;
    }

    public double getMoveR() {
        return moveR;
    }

    public void setMoveR(double moveR) {
        this.moveR = moveR;
    }
}
