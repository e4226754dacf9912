package com.ibm.correlation.rules;

/**
 * The responses and computed values of a rule, naming the location of a
 * failing expression.
 */
public final class ResponseInfo
{
    public static final ResponseInfo ON_LOAD = new ResponseInfo("OnLoad");
    public static final ResponseInfo ON_UNLOAD = new ResponseInfo("OnUnload");
    public static final ResponseInfo ON_ACTIVATION =
        new ResponseInfo("OnActivation");
    public static final ResponseInfo ON_DEACTIVATION =
        new ResponseInfo("OnDeactivation");
    public static final ResponseInfo ON_DETECTION =
        new ResponseInfo("OnDetection");
    public static final ResponseInfo GROUPING_KEY_COMPUTED_VALUE =
        new ResponseInfo("GroupingKeyComputedValue");

    private final String name;

    private ResponseInfo(String name) { this.name = name; }


    /**
     * @param nodeName the qualified name of the rule
     * @return the location of this response in the rule, "node/response"
     */
    public String asLocation(String nodeName)
    {
        return nodeName + "/" + name;
    }
}
