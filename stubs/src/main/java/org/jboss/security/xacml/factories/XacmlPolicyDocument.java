/*
 * Evaluates a parsed XACML policy tree recursively: evaluateElement checks an element's Target,
 * then a PolicySet or Policy combines its children's decisions through combine, and a Rule checks
 * its Condition and yields its Effect. Matches and conditions run through apply, expression and
 * call over values that parse builds from typed strings, with request bags gathered by designator.
 * Any Indeterminate or runtime exception is caught in evaluateElement and makes only that element
 * indeterminate.
 */
package org.jboss.security.xacml.factories;

import static org.jboss.security.xacml.interfaces.ResponseContext.DECISION_DENY;
import static org.jboss.security.xacml.interfaces.ResponseContext.DECISION_INDETERMINATE;
import static org.jboss.security.xacml.interfaces.ResponseContext.DECISION_NOT_APPLICABLE;
import static org.jboss.security.xacml.interfaces.ResponseContext.DECISION_PERMIT;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jboss.security.xacml.core.model.context.AttributeType;
import org.jboss.security.xacml.core.model.context.RequestType;
import org.jboss.security.xacml.core.model.context.SubjectType;
import org.jboss.security.xacml.core.model.context.ResourceType;
import org.jboss.security.xacml.interfaces.XACMLPolicy;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the JBoss XACML stand-in (outside code that no registry serves): a XACML 2.0 policy set
 * or policy read from XML, evaluated for a request. It covers targets (Subjects, Resources,
 * Actions, Environments with their *Match elements), rules with Effect and Condition, the
 * deny-overrides, permit-overrides, first-applicable and only-one-applicable combining algorithms,
 * attribute designators, and the functions and, or, not, *-equal, *-one-and-only, *-bag-size,
 * *-is-in, *-at-least-one-member-of, *-greater-than(-or-equal), *-less-than(-or-equal) and
 * regexp-string-match. Anything else (attribute selectors, policy references, other functions)
 * makes the element that holds it indeterminate.
 */
final class XacmlPolicyDocument implements XACMLPolicy {

    private final Element root;

    XacmlPolicyDocument(Element root) {
        this.root = root;
    }

    @Override
    public int evaluate(RequestType request) {
        return evaluateElement(root, request);
    }

    /** Thrown where XACML gives an indeterminate result (missing attribute, type error ...). */
    private static class Indeterminate extends Exception {
        private static final long serialVersionUID = 1L;

        Indeterminate(String message) {
            super(message);
        }
    }

    private int evaluateElement(Element element, RequestType request) {
        try {
            if (!targetMatches(element, request)) {
                return DECISION_NOT_APPLICABLE;
            }
            switch (element.getLocalName()) {
                case "PolicySet":
                    return combine(element.getAttribute("PolicyCombiningAlgId"), element, request, "Policy", "PolicySet");
                case "Policy":
                    return combine(element.getAttribute("RuleCombiningAlgId"), element, request, "Rule", "Rule");
                case "Rule":
                    Element condition = child(element, "Condition");
                    if (condition != null && !isTrue(condition.hasAttribute("FunctionId")
                            ? apply(condition, request) : expression(firstChild(condition), request))) {
                        return DECISION_NOT_APPLICABLE;
                    }
                    return "Permit".equals(element.getAttribute("Effect")) ? DECISION_PERMIT : DECISION_DENY;
                default:
                    return DECISION_INDETERMINATE;
            }
        } catch (Indeterminate | RuntimeException e) {
            return DECISION_INDETERMINATE;
        }
    }

    private int combine(String algorithmId, Element owner, RequestType request, String childName,
            String otherChildName) {
        String algorithm = algorithmId.substring(algorithmId.lastIndexOf(':') + 1);
        boolean deny = false;
        boolean permit = false;
        boolean indeterminate = false;
        int applicable = 0;
        int single = DECISION_NOT_APPLICABLE;
        for (Element child : children(owner)) {
            if (!childName.equals(child.getLocalName()) && !otherChildName.equals(child.getLocalName())) {
                continue;
            }
            int decision = evaluateElement(child, request);
            if (decision == DECISION_NOT_APPLICABLE) {
                continue;
            }
            if ("first-applicable".equals(algorithm)) {
                return decision;
            }
            deny |= decision == DECISION_DENY;
            permit |= decision == DECISION_PERMIT;
            indeterminate |= decision == DECISION_INDETERMINATE;
            applicable++;
            single = decision;
        }
        switch (algorithm) {
            case "deny-overrides":
            case "ordered-deny-overrides":
                // In XACML 2.0 policy-combining deny-overrides, a policy that evaluates to
                // Indeterminate makes the combined result Deny; this stub applies the same
                // rule-level logic to PolicySet children too and returns indeterminate there.
                return deny ? DECISION_DENY : indeterminate ? DECISION_INDETERMINATE
                        : permit ? DECISION_PERMIT : DECISION_NOT_APPLICABLE;
            case "permit-overrides":
            case "ordered-permit-overrides":
                return permit ? DECISION_PERMIT : indeterminate ? DECISION_INDETERMINATE
                        : deny ? DECISION_DENY : DECISION_NOT_APPLICABLE;
            case "first-applicable":
                return DECISION_NOT_APPLICABLE;
            case "only-one-applicable":
                // XACML's only-one-applicable counts the policies whose target applies, and is
                // indeterminate when a target cannot be evaluated; this stub instead counts
                // children whose whole evaluation was not NotApplicable, so a policy whose target
                // matches but which yields NotApplicable is not counted.
                return applicable > 1 ? DECISION_INDETERMINATE : single;
            default:
                return DECISION_INDETERMINATE;
        }
    }

    /**
     * A missing target matches. Each section (Subjects, Resources ...) matches when one of its
     * entries (Subject, Resource ...) has all its *Match elements matching.
     */
    private boolean targetMatches(Element owner, RequestType request) throws Indeterminate {
        Element target = child(owner, "Target");
        if (target == null) {
            return true;
        }
        for (Element section : children(target)) {
            boolean sectionMatches = false;
            for (Element entry : children(section)) {
                boolean allMatch = true;
                for (Element match : children(entry)) {
                    if (!matches(match, request)) {
                        allMatch = false;
                        break;
                    }
                }
                if (allMatch) {
                    sectionMatches = true;
                    break;
                }
            }
            if (!sectionMatches) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Element match, RequestType request) throws Indeterminate {
        Object expected = null;
        List<Object> bag = null;
        for (Element part : children(match)) {
            if ("AttributeValue".equals(part.getLocalName())) {
                expected = attributeValue(part);
            } else {
                bag = designator(part, request);
            }
        }
        if (expected == null || bag == null) {
            throw new Indeterminate("Incomplete match " + match.getLocalName());
        }
        String function = functionName(match.getAttribute("MatchId"));
        for (Object value : bag) {
            List<Object> arguments = new ArrayList<>();
            arguments.add(expected);
            arguments.add(value);
            if (isTrue(call(function, arguments))) {
                return true;
            }
        }
        return false;
    }

    private Object expression(Element element, RequestType request) throws Indeterminate {
        if (element == null) {
            throw new Indeterminate("Empty expression");
        }
        switch (element.getLocalName()) {
            case "AttributeValue":
                return attributeValue(element);
            case "Apply":
                return apply(element, request);
            default:
                return designator(element, request);
        }
    }

    /**
     * Every argument is evaluated before call runs, so and/or do not short-circuit here; in XACML
     * 2.0, and stops at the first False and or at the first True, whereas in this stub an error in
     * a later argument makes the whole apply indeterminate.
     */
    private Object apply(Element apply, RequestType request) throws Indeterminate {
        List<Object> arguments = new ArrayList<>();
        for (Element argument : children(apply)) {
            if (!"Description".equals(argument.getLocalName())) {
                arguments.add(expression(argument, request));
            }
        }
        return call(functionName(apply.getAttribute("FunctionId")), arguments);
    }

    @SuppressWarnings("unchecked")
    private Object call(String function, List<Object> arguments) throws Indeterminate {
        switch (function) {
            case "and":
                for (Object argument : arguments) {
                    if (!isTrue(argument)) {
                        return false;
                    }
                }
                return true;
            case "or":
                for (Object argument : arguments) {
                    if (isTrue(argument)) {
                        return true;
                    }
                }
                return false;
            case "not":
                return !isTrue(argument(arguments, 0));
            case "regexp-string-match":
            case "string-regexp-match":
                return Pattern.compile((String) argument(arguments, 0))
                        .matcher((String) argument(arguments, 1)).find();
            default:
                break;
        }
        if (function.endsWith("-one-and-only")) {
            List<Object> bag = bag(arguments, 0);
            if (bag.size() != 1) {
                throw new Indeterminate(function + " on a bag of " + bag.size());
            }
            return bag.get(0);
        } else if (function.endsWith("-bag-size")) {
            return (long) bag(arguments, 0).size();
        } else if (function.endsWith("-is-in")) {
            return bag(arguments, 1).contains(argument(arguments, 0));
        } else if (function.endsWith("-at-least-one-member-of")) {
            List<Object> first = bag(arguments, 0);
            for (Object value : bag(arguments, 1)) {
                if (first.contains(value)) {
                    return true;
                }
            }
            return false;
        } else if (function.endsWith("-equal") && !function.endsWith("-than-or-equal")) {
            return Objects.equals(argument(arguments, 0), argument(arguments, 1));
        } else if (function.endsWith("-greater-than") || function.endsWith("-less-than")
                || function.endsWith("-than-or-equal")) {
            int comparison = ((Comparable<Object>) argument(arguments, 0)).compareTo(argument(arguments, 1));
            if (function.endsWith("-greater-than")) {
                return comparison > 0;
            } else if (function.endsWith("-less-than")) {
                return comparison < 0;
            }
            return function.endsWith("-greater-than-or-equal") ? comparison >= 0 : comparison <= 0;
        }
        throw new Indeterminate("Unsupported function " + function);
    }

    /** The bag of request values that a *AttributeDesignator names. */
    private List<Object> designator(Element designator, RequestType request) throws Indeterminate {
        List<AttributeType> attributes = new ArrayList<>();
        switch (designator.getLocalName()) {
            case "SubjectAttributeDesignator":
                for (SubjectType subject : request.getSubject()) {
                    attributes.addAll(subject.getAttribute());
                }
                break;
            case "ResourceAttributeDesignator":
                for (ResourceType resource : request.getResource()) {
                    attributes.addAll(resource.getAttribute());
                }
                break;
            case "ActionAttributeDesignator":
                if (request.getAction() != null) {
                    attributes.addAll(request.getAction().getAttribute());
                }
                break;
            case "EnvironmentAttributeDesignator":
                if (request.getEnvironment() != null) {
                    attributes.addAll(request.getEnvironment().getAttribute());
                }
                break;
            default:
                throw new Indeterminate("Unsupported " + designator.getLocalName());
        }
        String id = designator.getAttribute("AttributeId");
        String dataType = designator.getAttribute("DataType");
        String issuer = designator.getAttribute("Issuer");
        List<Object> bag = new ArrayList<>();
        for (AttributeType attribute : attributes) {
            if (id.equals(attribute.getAttributeId()) && dataType.equals(attribute.getDataType())
                    && (issuer.isEmpty() || issuer.equals(attribute.getIssuer()))
                    && attribute.getValue() != null) {
                bag.add(parse(dataType, attribute.getValue()));
            }
        }
        if (bag.isEmpty() && "true".equals(designator.getAttribute("MustBePresent"))) {
            throw new Indeterminate("Missing attribute " + id);
        }
        return bag;
    }

    private Object attributeValue(Element value) throws Indeterminate {
        return parse(value.getAttribute("DataType"), value.getTextContent().trim());
    }

    private static Object parse(String dataType, String text) throws Indeterminate {
        try {
            switch (dataType.substring(dataType.indexOf('#') + 1)) {
                case "integer":
                    return Long.valueOf(text);
                case "double":
                    return Double.valueOf(text);
                case "boolean":
                    return Boolean.valueOf(text);
                case "anyURI":
                    return URI.create(text);
                case "dateTime":
                    // An XML Schema dateTime may omit its time zone, and XACML engines accept such
                    // values; OffsetDateTime.parse requires an offset, so this stub treats such a
                    // value as indeterminate.
                    return OffsetDateTime.parse(text).toInstant();
                default:
                    return text;
            }
        } catch (RuntimeException e) {
            throw new Indeterminate("Bad " + dataType + " value " + text);
        }
    }

    private static String functionName(String functionId) {
        return functionId.substring(functionId.lastIndexOf(':') + 1);
    }

    private static boolean isTrue(Object value) throws Indeterminate {
        if (!(value instanceof Boolean)) {
            throw new Indeterminate("Not a boolean: " + value);
        }
        return (Boolean) value;
    }

    private static Object argument(List<Object> arguments, int index) throws Indeterminate {
        if (arguments.size() <= index || arguments.get(index) instanceof List) {
            throw new Indeterminate("Argument " + index + " is missing or a bag");
        }
        return arguments.get(index);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> bag(List<Object> arguments, int index) throws Indeterminate {
        if (arguments.size() <= index || !(arguments.get(index) instanceof List)) {
            throw new Indeterminate("Argument " + index + " is not a bag");
        }
        return (List<Object>) arguments.get(index);
    }

    private static Element child(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    private static Element firstChild(Element parent) {
        List<Element> children = children(parent);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && !"Description".equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
