/*
 * Loads fixed sets of default model parameters from plain-text files of "key: value" lines. The
 * private readFile turns one file into a map of trimmed key and value strings, logging and
 * skipping any line that does not split into exactly two parts. Each public parse method calls
 * readFile on its own path, builds a fresh parameter object, and for each required key looks the
 * string up, parses it as a double or int, and passes it to a setter. No state is shared between
 * calls beyond the logger, so the methods can be called in any order. A missing file, an absent
 * key or an unparseable value throws InsufficientConfigurationException, so a returned object has
 * every field its method reads set.
 */
package com.bbn.roger.osppre.core_interface;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.metsci.osppre.api.groundMovement.movementModel.MovementModelParameters;
import com.metsci.osppre.isolatedPerson.IsolatedPersonParameters;
import com.metsci.osppre.search.DefaultSearchGenerationParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for loading default parameters from input files.
 */
public class DefaultParametersFileLoader {
    /**
     * Used only to report malformed lines while reading; those lines are skipped and do not stop
     * the load.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultParametersFileLoader.class);
    /**
     * Passed to String.split, which treats it as a regular expression; a colon has no special
     * meaning there, so it matches literally. Every colon splits the line, so a key or value that
     * itself contains a colon makes the line malformed.
     */
    private static final String DEFAULT_PARAMS_KEY_VALUE_SEPARATOR = ":";

    /**
     * Reads the whole file into a fresh map on every call, so callers pay one full read per parse
     * method. The path is resolved like any java.io.File path, relative paths against the working
     * directory. An empty file yields an empty map, which then makes every lookup in the calling
     * parse method fail with a missing-key exception.
     */
    private static Map<String, String> readFile(String inputFileName) throws InsufficientConfigurationException {
        File inputFile = new File(inputFileName);
        Map<String, String> map = new HashMap<>();

        // Read the file and produce a map of the default parameter values.
        try (Scanner scanner = new Scanner(inputFile)) {
            // Reads line by line until the end of the file; the try-with-resources closes the
            // scanner, and with it the file, even when a line is rejected.
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Example: "Foot Speed (kph): 4.5" splits into "Foot Speed (kph)" and " 4.5".
                // split without a limit drops trailing empty strings, so "Key:" gives a single
                // part and is rejected, while "Key: " gives two parts with a blank value that
                // later fails number parsing.
                String[] keyValuePair = line.split(DEFAULT_PARAMS_KEY_VALUE_SEPARATOR);
                // A blank line splits into one empty part, so blank lines are also logged as
                // malformed; comment or header lines without exactly one colon are logged the same
                // way.
                if (keyValuePair.length != 2) {
                    logger.error("Default parameters input file has malformed line {}", line);
                } else {
                    // Both sides are trimmed, so spacing around the colon does not matter, but
                    // inner spaces and case in the key must match the lookup strings exactly. If a
                    // key appears twice, the later line overwrites the earlier value.
                    map.put(keyValuePair[0].trim(), keyValuePair[1].trim());
                }
            }
        } catch (FileNotFoundException e) {
            // Only a missing or unopenable file is turned into a configuration error; the message
            // carries just the last path component from getName, while the original exception is
            // kept as the cause.
            throw new InsufficientConfigurationException("Could not read default parameters input file " + inputFile.getName(), e);
        }

        // The map may hold keys that no parse method reads; extra entries are ignored by callers.
        return map;
    }

    /**
     * Builds the person parameters from four required keys: body weight, gear weight and the
     * minimum and maximum movement speeds. Keys are checked in that order and the first problem
     * throws, so one error message names only the first missing or bad key.
     */
    public static IsolatedPersonParameters parseIsolatedPersonParameters(String defaultFile) throws InsufficientConfigurationException {
        Map<String, String> params = readFile(defaultFile);

        IsolatedPersonParameters isolatedPersonParameters = new IsolatedPersonParameters();

        // A null result means the key never made it into the map, either because it was absent
        // from the file or because its line was rejected as malformed.
        String weight = params.get("Lost Person Weight Kg");
        if (weight == null) {
            throw new InsufficientConfigurationException("Could not load default weight parameter: 'Lost Person Weight Kg'");
        }
        else {
            try {
                // Double.parseDouble accepts forms such as "70", "7e1" or "NaN"; no range check is
                // made here, so zero or negative weights are passed to the setter unchanged.
                isolatedPersonParameters.setWgtKg(Double.parseDouble(weight));
            } catch (NumberFormatException e) {
                // Wrapping keeps the NumberFormatException as the cause, so the offending text
                // appears in the stack trace even though the message names only the key.
                throw new InsufficientConfigurationException("Could not load default weight parameter: 'Lost Person Weight Kg'", e);
            }
        }

        String gearWeight = params.get("Gear Weight Kg");
        if (gearWeight == null) {
            throw new InsufficientConfigurationException("Could not load default gear weight parameter: 'Gear Weight Kg'");
        }
        else {
            try {
                isolatedPersonParameters.setLoadKg(Double.parseDouble(gearWeight));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load default gear weight parameter: 'Gear Weight Kg'", e);
            }
        }

        String minMovementSpeed = params.get("Min Movement Speed (kph)");
        if (minMovementSpeed == null) {
            throw new InsufficientConfigurationException("Could not load min movement speed parameter: 'Min Movement Speed (kph)'");
        }
        else {
            try {
                // Minimum and maximum speeds are parsed independently; nothing here checks that
                // the minimum does not exceed the maximum.
                isolatedPersonParameters.setMinBaseSoa(Double.parseDouble(minMovementSpeed));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load min movement speed parameter: 'Min Movement Speed (kph)'", e);
            }
        }

        String maxMovementSpeed = params.get("Max Movement Speed (kph)");
        if (maxMovementSpeed == null) {
            throw new InsufficientConfigurationException("Could not load max movement speed parameter: 'Max Movement Speed (kph)'");
        }
        else {
            try {
                isolatedPersonParameters.setMaxBaseSoa(Double.parseDouble(maxMovementSpeed));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load max movement speed parameter: 'Max Movement Speed (kph)'", e);
            }
        }

        // Reached only when all four keys were present and parsed.
        return isolatedPersonParameters;
    }

    /**
     * Builds wandering-movement parameters from four required keys, two parsed as doubles and two
     * as ints. As in the other parse methods, the file is re-read and the first missing or
     * unparseable key aborts the whole load.
     */
    public static IsolatedPersonParameters.WanderingParameters parseDefaultWanderingParams(String defaultFile) throws InsufficientConfigurationException {
        Map<String, String> params = readFile(defaultFile);

        IsolatedPersonParameters.WanderingParameters wanderingParameters = new IsolatedPersonParameters.WanderingParameters();

        // The value is taken in the units written in the key, metres here, and handed to the
        // setter without conversion.
        String incrDist = params.get("Distance increment (m)");
        if (incrDist == null) {
            throw new InsufficientConfigurationException("Could not load incrDist parameter: 'Distance increment (m)'");
        }
        else {
            try {
                wanderingParameters.setIncrementDistMeters(Double.parseDouble(incrDist));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load incrDist parameter: 'Distance increment (m)'", e);
            }
        }

        String numSegments = params.get("Number of segments");
        if (numSegments == null) {
            throw new InsufficientConfigurationException("Could not load numSegments parameter: 'Number of segments'");
        }
        else {
            try {
                // Integer.parseInt rejects decimal text such as "10.0" and values outside the int
                // range, both surfacing as NumberFormatException and so as the configuration error
                // below.
                wanderingParameters.setNumSegments(Integer.parseInt(numSegments));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load numSegments parameter: 'Number of segments'", e);
            }
        }

        String numPathsConsd = params.get("Number options (paths) considered");
        if (numPathsConsd == null) {
            throw new InsufficientConfigurationException("Could not load numPathsConsd parameter: 'Number options (paths) considered'");
        }
        else {
            try {
                // Parsed as an int like the segment count, so the same decimal and overflow rules
                // apply.
                wanderingParameters.setNumberPathsConsidered(Integer.parseInt(numPathsConsd));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load numPathsConsd parameter: 'Number options (paths) considered'", e);
            }
        }

        String courseSTD = params.get("Course change stdev (deg)");
        if (courseSTD == null) {
            throw new InsufficientConfigurationException("Could not load courseSTD parameter: 'Course change stdev (deg)'");
        }
        else {
            try {
                // The key gives the value in degrees, and it is handed over as degrees; no
                // conversion to radians happens here.
                wanderingParameters.setCourseChangeSigmaDegrees(Double.parseDouble(courseSTD));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load courseSTD parameter: 'Course change stdev (deg)'", e);
            }
        }

        return wanderingParameters;
    }

    /**
     * Builds goal-oriented movement parameters from five required double keys: two turn angles, a
     * maximum leg length and two radii. Keys are processed in order and the first failure throws,
     * leaving no partly filled object visible to the caller.
     */
    public static MovementModelParameters parseDefaultGoalOrientedParams(String defaultFile) throws InsufficientConfigurationException {
        Map<String, String> params = readFile(defaultFile);
        MovementModelParameters movementModelParameters = new MovementModelParameters();

        String minTurnAngle = params.get("Minimum turn angle (deg)");
        if (minTurnAngle == null) {
            throw new InsufficientConfigurationException("Could not load minTurnAngle parameter: 'Minimum turn angle (deg)'");
        }
        else {
            try {
                // Minimum and maximum turn angles are set separately with no check on their order
                // or range.
                movementModelParameters.setMinTurnDeg(Double.parseDouble(minTurnAngle));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load minTurnAngle parameter: 'Minimum turn angle (deg)'", e);
            }
        }

        String maxTurnAngle = params.get("Maximum turn angle (deg)");
        if (maxTurnAngle == null) {
            throw new InsufficientConfigurationException("Could not load maxTurnAngle parameter: 'Maximum turn angle (deg)'");
        }
        else {
            try {
                movementModelParameters.setMaxTurnDeg(Double.parseDouble(maxTurnAngle));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load maxTurnAngle parameter: 'Maximum turn angle (deg)'", e);
            }
        }

        String maxLegLength = params.get("Maximum leg length (m)");
        if (maxLegLength == null) {
            throw new InsufficientConfigurationException("Could not load maxLegLength parameter: 'Maximum leg length (m)'");
        }
        else {
            try {
                // Each value goes to its setter as written in the file, with no unit conversion.
                movementModelParameters.setMaxLegLength(Double.parseDouble(maxLegLength));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load maxLegLength parameter: 'Maximum leg length (m)'", e);
            }
        }

        String awarenessRadius = params.get("Awareness radius (m)");
        if (awarenessRadius == null) {
            throw new InsufficientConfigurationException("Could not load awarenessRadius parameter: 'Awareness radius (m)'");
        }
        else {
            try {
                // Awareness and move radii are independent values; neither is compared with the
                // other or with the leg length.
                movementModelParameters.setAwarenessR(Double.parseDouble(awarenessRadius));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load awarenessRadius parameter: 'Awareness radius (m)'", e);
            }
        }

        String moveRadius = params.get("Move radius (m)");
        if (moveRadius == null) {
            throw new InsufficientConfigurationException("Could not load moveRadius parameter: 'Move radius (m)'");
        }
        else {
            try {
                movementModelParameters.setMoveR(Double.parseDouble(moveRadius));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load moveRadius parameter: 'Move radius (m)'", e);
            }
        }

        return movementModelParameters;
    }

    /**
     * Builds search-generation parameters from twenty-one required double keys: crew status,
     * sensor, season and elevation factors, foot and helicopter time on station and speed, and
     * base sweep widths. Every key is mandatory, so a file missing any one of them throws even if
     * all the others parse, and only the first problem found is reported.
     */
    public static DefaultSearchGenerationParameters parseDefaultSearchParams(String defaultFile) throws InsufficientConfigurationException {
        Map<String, String> params = readFile(defaultFile);
        DefaultSearchGenerationParameters searchParameters = new DefaultSearchGenerationParameters();

        String crewStatusFreshFactor = params.get("Crew Status Factor - Fresh");
        if (crewStatusFreshFactor == null) {
            throw new InsufficientConfigurationException("Could not load crewStatusFreshFactor parameter: 'Crew Status Factor - Fresh'");
        }
        else {
            try {
                // Factors are stored as parsed; no range such as 0 to 1 is enforced here.
                searchParameters.setCrewStatusFreshFactor(Double.parseDouble(crewStatusFreshFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load crewStatusFreshFactor parameter: 'Crew Status Factor - Fresh'", e);
            }
        }

        String crewStatusFatiguedFactor = params.get("Crew Status Factor - Fatigued");
        if (crewStatusFatiguedFactor == null) {
            throw new InsufficientConfigurationException("Could not load crewStatusFatiguedFactor parameter: 'Crew Status Factor - Fatigued'");
        }
        else {
            try {
                searchParameters.setCrewStatusFatiguedFactor(Double.parseDouble(crewStatusFatiguedFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load crewStatusFatiguedFactor parameter: 'Crew Status Factor - Fatigued'", e);
            }
        }

        String searchSensorVisualFactor = params.get("Search Sensor Factor - Visual");
        if (searchSensorVisualFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorVisualFactor parameter: 'Search Sensor Factor - Visual'");
        }
        else {
            try {
                searchParameters.setSearchSensorVisualFactor(Double.parseDouble(searchSensorVisualFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorVisualFactor parameter: 'Search Sensor Factor - Visual'", e);
            }
        }

        String searchSensorNightFactor = params.get("Search Sensor Factor - Night Vision");
        if (searchSensorNightFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorNightFactor parameter: 'Search Sensor Factor - Night Vision'");
        }
        else {
            try {
                searchParameters.setSearchSensorNightVisionFactor(Double.parseDouble(searchSensorNightFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorNightFactor parameter: 'Search Sensor Factor - Night Vision'", e);
            }
        }

        String searchSensorFLIRFactor = params.get("Search Sensor Factor - FLIR");
        if (searchSensorFLIRFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorFLIRFactor parameter: 'Search Sensor Factor - FLIR'");
        }
        else {
            try {
                searchParameters.setSearchSensorFLIRFactor(Double.parseDouble(searchSensorFLIRFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorFLIRFactor parameter: 'Search Sensor Factor - FLIR'", e);
            }
        }

        // The variable is named for a sensor, but the key looked up and the setter called are the
        // spring season ones; the three keys that follow behave the same way for the other
        // seasons.
        String searchSensorSpringFactor = params.get("Search Season Factor - Spring");
        if (searchSensorSpringFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorSpringFactor parameter: 'Search Season Factor - Spring'");
        }
        else {
            try {
                searchParameters.setSearchSeasonSpringFactor(Double.parseDouble(searchSensorSpringFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorSpringFactor parameter: 'Search Season Factor - Spring'", e);
            }
        }

        String searchSensorSummerFactor = params.get("Search Season Factor - Summer");
        if (searchSensorSummerFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorSummerFactor parameter: 'Search Season Factor - Summer'");
        }
        else {
            try {
                searchParameters.setSearchSeasonSummerFactor(Double.parseDouble(searchSensorSummerFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorSummerFactor parameter: 'Search Season Factor - Summer'", e);
            }
        }

        String searchSensorFallFactor = params.get("Search Season Factor - Fall");
        if (searchSensorFallFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorFallFactor parameter: 'Search Season Factor - Fall'");
        }
        else {
            try {
                searchParameters.setSearchSeasonFallFactor(Double.parseDouble(searchSensorFallFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorFallFactor parameter: 'Search Season Factor - Fall'", e);
            }
        }

        String searchSensorWinterFactor = params.get("Search Season Factor - Winter");
        if (searchSensorWinterFactor == null) {
            throw new InsufficientConfigurationException("Could not load searchSensorWinterFactor parameter: 'Search Season Factor - Winter'");
        }
        else {
            try {
                searchParameters.setSearchSeasonWinterFactor(Double.parseDouble(searchSensorWinterFactor));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load searchSensorWinterFactor parameter: 'Search Season Factor - Winter'", e);
            }
        }

        // The three elevation keys are read as separate factors, one per band named in the key; no
        // lookup by elevation happens here, only storage of each factor.
        String rwaElevationFactorUnder500 = params.get("Search RWA Elevation Factor - Under 500");
        if (rwaElevationFactorUnder500 == null) {
            throw new InsufficientConfigurationException("Could not load rwaElevationFactorUnder500 parameter: 'Search RWA Elevation Factor - Under 500'");
        }
        else {
            try {
                searchParameters.setSearchRWAElevationUnder500Factor(Double.parseDouble(rwaElevationFactorUnder500));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load rwaElevationFactorUnder500 parameter: 'Search RWA Elevation Factor - Under 500'", e);
            }
        }

        String rwaElevationFactorTo1000 = params.get("Search RWA Elevation Factor - To 1000");
        if (rwaElevationFactorTo1000 == null) {
            throw new InsufficientConfigurationException("Could not load rwaElevationFactorTo1000 parameter: 'Search RWA Elevation Factor - To 1000'");
        }
        else {
            try {
                searchParameters.setSearchRWAElevationTo1000Factor(Double.parseDouble(rwaElevationFactorTo1000));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load rwaElevationFactorTo1000 parameter: 'Search RWA Elevation Factor - To 1000'", e);
            }
        }

        String rwaElevationFactorOver1000 = params.get("Search RWA Elevation Factor - Over 1000");
        if (rwaElevationFactorOver1000 == null) {
            throw new InsufficientConfigurationException("Could not load rwaElevationFactorOver1000 parameter: 'Search RWA Elevation Factor - Over 1000'");
        }
        else {
            try {
                searchParameters.setSearchRWAElevationOver1000Factor(Double.parseDouble(rwaElevationFactorOver1000));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load rwaElevationFactorOver1000 parameter: 'Search RWA Elevation Factor - Over 1000'", e);
            }
        }

        // Time on station is read in hours and speed in kilometres per hour, as the key names
        // state, for both the foot and helicopter entries.
        String footTimeOnStation = params.get("Foot Time on Station Hrs");
        if (footTimeOnStation == null) {
            throw new InsufficientConfigurationException("Could not load footTimeOnStation parameter: 'Foot Time on Station Hrs'");
        }
        else {
            try {
                searchParameters.setFootTimeOnStationHours(Double.parseDouble(footTimeOnStation));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load footTimeOnStation parameter: 'Foot Time on Station Hrs'", e);
            }
        }

        String footSpeed = params.get("Foot Speed (kph)");
        if (footSpeed == null) {
            throw new InsufficientConfigurationException("Could not load footSpeed parameter: 'Foot Speed (kph)'");
        }
        else {
            try {
                searchParameters.setFootSpeedKmPerHour(Double.parseDouble(footSpeed));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load footSpeed parameter: 'Foot Speed (kph)'", e);
            }
        }

        String helicopterTimeOnStation = params.get("Helicopter Time on Station Hrs");
        if (helicopterTimeOnStation == null) {
            throw new InsufficientConfigurationException("Could not load helicopterTimeOnStation parameter: 'Helicopter Time on Station Hrs'");
        }
        else {
            try {
                searchParameters.setHelicopterTimeOnStationHours(Double.parseDouble(helicopterTimeOnStation));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load helicopterTimeOnStation parameter: 'Helicopter Time on Station Hrs'", e);
            }
        }

        String helicopterSpeed = params.get("Helicopter Speed (kph)");
        if (helicopterSpeed == null) {
            throw new InsufficientConfigurationException("Could not load helicopterSpeed parameter: 'Helicopter Speed (kph)'");
        }
        else {
            try {
                searchParameters.setHelicopterSpeedKmPerHour(Double.parseDouble(helicopterSpeed));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load helicopterSpeed parameter: 'Helicopter Speed (kph)'", e);
            }
        }

        // The key names carry no unit, but the setters end in Ft, so file values are passed
        // through as given with no conversion applied.
        String baseSweepWidthFlir = params.get("Base Sweep Width FLIR");
        if (baseSweepWidthFlir == null) {
            throw new InsufficientConfigurationException("Could not load baseSweepWidthFlir parameter: 'Base Sweep Width FLIR'");
        }
        else {
            try {
                searchParameters.setBaseSweepWidthFlirFt(Double.parseDouble(baseSweepWidthFlir));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load baseSweepWidthFlir parameter: 'Base Sweep Width FLIR'", e);
            }
        }

        String baseSweepWidthNightVisionHelicopter = params.get("Base Sweep Width Night Vision Helicopter");
        if (baseSweepWidthNightVisionHelicopter == null) {
            throw new InsufficientConfigurationException("Could not load baseSweepWidthNightVisionHelicopter parameter: 'Base Sweep Width Night Vision Helicopter'");
        }
        else {
            try {
                searchParameters.setBaseSweepWidthNightVisionHelicopterFt(Double.parseDouble(baseSweepWidthNightVisionHelicopter));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load baseSweepWidthNightVisionHelicopter parameter: 'Base Sweep Width Night Vision Helicopter'", e);
            }
        }

        String baseSweepWidthNightVisionFoot = params.get("Base Sweep Width Night Vision Foot");
        if (baseSweepWidthNightVisionFoot == null) {
            throw new InsufficientConfigurationException("Could not load baseSweepWidthNightVisionFoot parameter: 'Base Sweep Width Night Vision Foot'");
        }
        else {
            try {
                searchParameters.setBaseSweepWidthNightVisionFootFt(Double.parseDouble(baseSweepWidthNightVisionFoot));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load baseSweepWidthNightVisionFoot parameter: 'Base Sweep Width Night Vision Foot'", e);
            }
        }

        String baseSweepWidthVisualHelicopter = params.get("Base Sweep Width Visual Helicopter");
        if (baseSweepWidthVisualHelicopter == null) {
            throw new InsufficientConfigurationException("Could not load baseSweepWidthVisualHelicopter parameter: 'Base Sweep Width Visual Helicopter'");
        }
        else {
            try {
                searchParameters.setBaseSweepWidthVisualHelicopterFt(Double.parseDouble(baseSweepWidthVisualHelicopter));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load baseSweepWidthVisualHelicopter parameter: 'Base Sweep Width Visual Helicopter'", e);
            }
        }

        String baseSweepWidthVisualFoot = params.get("Base Sweep Width Visual Foot");
        if (baseSweepWidthVisualFoot == null) {
            throw new InsufficientConfigurationException("Could not load baseSweepWidthVisualFoot parameter: 'Base Sweep Width Visual Foot'");
        }
        else {
            try {
                searchParameters.setBaseSweepWidthVisualFootFt(Double.parseDouble(baseSweepWidthVisualFoot));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load baseSweepWidthVisualFoot parameter: 'Base Sweep Width Visual Foot'", e);
            }
        }

        // This default width is read as one more required key; nothing here uses it as a fallback
        // for the other widths.
        String baseSweepWidthDefault = params.get("Base Sweep Width Default");
        if (baseSweepWidthDefault == null) {
            throw new InsufficientConfigurationException("Could not load baseSweepWidthDefault parameter: 'Base Sweep Width Default'");
        }
        else {
            try {
                searchParameters.setBaseSweepWidthDefaultFt(Double.parseDouble(baseSweepWidthDefault));
            } catch (NumberFormatException e) {
                throw new InsufficientConfigurationException("Could not load baseSweepWidthDefault parameter: 'Base Sweep Width Default'", e);
            }
        }

        // Returned only after all twenty-one keys were found and parsed.
        return searchParameters;
    }

}
