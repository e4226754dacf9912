package com.ibm.correlation;

import java.io.Serializable;

/**
 * A rule: an event processor that can be cloned and serialized.
 */
public interface IRule extends IEventProcessor, Cloneable, Serializable
{
}
