package com.ibm.correlation;

/**
 * Interface extending <code>IACTLibrary</code> for the standard ACT library,
 * providing actions available to rules.
 */
public interface IActionLibrary extends IACTLibrary
{
    /**
     * Copyright string
     */
    String COPYRIGHT =
          "\n\n(C) Copyright IBM Corp. 2006.\n\n";


    /**
     * Forwards an event to a specific target engine node.
     * @param targetNodeName ID of the node to receive the forwarded event.
     * @param event Command for the <code>Rule</code> to execute.
     * @throws EngineNodeException if the target node is invalid.
     * @throws EngineException if forwarding the event fails.
     * @throws EngineCollectionException if an error occurs while executing a
     * rule upon this engine or an engine further downstream in response to this
     * forwarding operation.
     */
    void forward(String targetNodeName, IEvent event)
        throws EngineNodeException, EngineException,
        EngineCollectionException;


    /**
     * Forwards an event to a specific target engine node when the execution of
     * the rule completes successfully.
     * @param targetNodeName ID of the node to receive the forwarded event.
     * @param event Command for the <code>Rule</code> to execute.
     */
    void forwardOnCompletion(String targetNodeName, IEvent event);


    /**
     * Starts execution of a specific target engine node.
     * @param targetNodeName ID of the node to start.
     * @throws EngineException.
     */
    void activate(String targetNodeName) throws EngineException;


    /**
     * Stops execution of a specific target engine node.
     * @param targetNodeName ID of the node to stop.
     * @throws EngineException.
     */
    void deactivate(String targetNodeName) throws EngineException;
}
