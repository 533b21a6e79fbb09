/*
 * Checks circular scenario inputs for Spring validation. supports accepts CircularScenarioInputs
 * and its subtypes, and validate records field errors in the given Errors instead of throwing. The
 * checks run one after another without returning early, so a single input can collect several
 * rejections.
 */
package com.bbn.roger.osppre.validation;

import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.ScenarioInputs;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class CircularValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ScenarioInputs.CircularScenarioInputs.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        // The cast assumes callers checked supports first; any other type throws
        // ClassCastException here.
        ScenarioInputs.CircularScenarioInputs inputs = (ScenarioInputs.CircularScenarioInputs) target;
        
        String theModel = inputs.getTheModel();
        if (theModel == null) {
            errors.rejectValue("motionModel", "motionModel.required");
        }
		else {
            // Exact, case-sensitive match. Only these three model names require rendezvous points,
            // and a null list and an empty list are rejected under the same code.
            if (theModel.contentEquals("RENDEZVOUS")
            	|| theModel.contentEquals("RENDEZVOUS_PRIORITIZED")
            	|| theModel.contentEquals("RENDEZVOUS_WAYPOINTS")) {
		        if (inputs.getRendezvousPoints() == null) {
		            errors.rejectValue("rendezvousPts", "rendezvousPts.required");
		        } else if (inputs.getRendezvousPoints().isEmpty()) {
		            errors.rejectValue("rendezvousPts", "rendezvousPts.required");
				}
		    }
		}

        ScenarioInputs.MovementScheduleEnum moveSch = inputs.getMoveSchedule();
        if (moveSch == null) {
            errors.rejectValue("movementSchedule", "movementSchedule.required");
        }

        LatLonGeo pt = inputs.getCenterPt();
        if (pt == null) {
            errors.rejectValue("centerPt", "centerPt.required");
        }

        double radius = inputs.getRadiusM();
        // Zero passes; only strictly negative radii, such as -1.0, are rejected.
        if (radius < 0) {
            errors.rejectValue("radius", "radius.range.invalid");
        }
    }
}
