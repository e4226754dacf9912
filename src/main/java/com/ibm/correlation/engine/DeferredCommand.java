package com.ibm.correlation.engine;

import com.ibm.correlation.IEvent;

/**
 * A command a rule runs once it has completed processing an event;
 * operation 0 forwards the event to the named node.
 */
public class DeferredCommand
{
    private final int operation;
    private final String nodeName;
    private final IEvent event;


    /**
     * @param operation the operation (0: forward)
     * @param nodeName the qualified name of the target node
     * @param event the event of the command
     */
    public DeferredCommand(int operation, String nodeName, IEvent event)
    {
        this.operation = operation;
        this.nodeName = nodeName;
        this.event = event;
    }


    public int getOperation() { return operation; }

    public String getNodeName() { return nodeName; }

    public IEvent getEvent() { return event; }
}
