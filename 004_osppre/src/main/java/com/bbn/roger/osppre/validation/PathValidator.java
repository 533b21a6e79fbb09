/*
 * Checks path scenario inputs for Spring validation. supports accepts PathScenarioInputs and its
 * subtypes, and validate adds field errors to the given Errors rather than throwing. Every check
 * runs regardless of earlier failures, so a missing model, schedule and path points are all
 * reported together.
 */
package com.bbn.roger.osppre.validation;

import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.ScenarioInputs;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class PathValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ScenarioInputs.PathScenarioInputs.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        ScenarioInputs.PathScenarioInputs inputs = (ScenarioInputs.PathScenarioInputs) target;
        
        String theModel = inputs.getTheModel();
        if (theModel == null) {
            errors.rejectValue("motionModel", "motionModel.required");
        }
		else {
            // Only these exact, case-sensitive model names demand rendezvous points; any other
            // non-null model skips that check.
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

        List<LatLonGeo> path = inputs.getPathPoints();
        // A null path list and an empty one are reported with the same field and code, so the
        // caller cannot tell them apart.
        if (path == null) {
            errors.rejectValue("pathPts", "pathPts.required");
        } else if (path.isEmpty()) {
            errors.rejectValue("pathPts", "pathPts.required");
        }
    }
}
