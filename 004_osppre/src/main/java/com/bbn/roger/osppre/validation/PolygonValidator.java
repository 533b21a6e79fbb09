/*
 * Validates polygon scenario inputs for Spring validation. supports accepts PolygonScenarioInputs
 * and its subtypes, and validate records each failed check in the given Errors without throwing or
 * stopping early. The motion model and movement schedule are required, and the vertex list must be
 * present and non-empty.
 */
package com.bbn.roger.osppre.validation;

import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.ScenarioInputs;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class PolygonValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ScenarioInputs.PolygonScenarioInputs.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        ScenarioInputs.PolygonScenarioInputs inputs = (ScenarioInputs.PolygonScenarioInputs) target;
        
        String theModel = inputs.getTheModel();
        if (theModel == null) {
            errors.rejectValue("motionModel", "motionModel.required");
        }
		else {
            // Rendezvous models, matched exactly and case-sensitively, also need at least one
            // rendezvous point; with a null model this check is skipped.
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

        List<LatLonGeo> vertices = inputs.getPolygonPoints();
        // Only null and empty lists are rejected; a single vertex, for example, still passes.
        if (vertices == null) {
            errors.rejectValue("vertices", "vertices.required");
        } else if (vertices.isEmpty()) {
            errors.rejectValue("vertices", "vertices.required");
        }
    }
}
