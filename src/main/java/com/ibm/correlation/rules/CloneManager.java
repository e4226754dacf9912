/*
 * Routes each event to its own copy of a prototype rule. The grouping key is built from the
 * configured attribute handlers, and the clone stored under that key in a shared map processes the
 * event; when no clone for the key is active, a new one is created or one is taken back from a
 * one-slot buffer. Besides the manager-wide activation and deactivation from the rule base, events
 * can activate single keys or exclude them, tracked by the keys-only flag and the excluded-key
 * set. Processing checks both before it creates a clone. getEventTypedProcessors maps each
 * configured event type to a processor that runs activation, processing and deactivation in that
 * order, under the manager's lock. The clone map, the key set and the buffer exist only between
 * the load and unload callbacks.
 */
package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.EventList;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IACTLibrary;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.ActivationInterval;
import com.ibm.correlation.engine.ExecutionData;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.util.Formatting;
import com.ibm.correlation.util.TraceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A rule that hands each event to a clone of its prototype rule.  One clone exists per grouping
 * key, the key being built from the values of the configured unique attributes of the event.
 *
 * Whole grouping keys can be switched on (key activation) and off (key deactivation) by events,
 * in addition to the activation and deactivation of the manager itself.
 */
public class CloneManager extends AbstractRule {

  private static final String COPYRIGHT = "\nLicensed Materials - Property of Acme\n(C)Copyright Acme Corporation 2006.\nAll Rights Reserved\nUS Government Users Restricted Rights - Use, duplication\nor disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n";

  /**
   * CLASS is assigned as a side effect of the CLASSNAME initializer on the next line, so both are
   * set together when the class initializes.
   */
  private static Class CLASS;
  /**
   * classForName turns a missing class into an Error, which a static initializer may throw without
   * declaring it.
   */
  private static final String CLASSNAME = ( CLASS = classForName( "com.ibm.correlation.rules.CloneManager" ) ).getName();

  /**
   * These are the only values missingAttributeHandling may take; setMissingAttributeHandling
   * rejects any other integer before storing it.
   */
  public static final int IGNORE_EVENT = 0;
  public static final int SUBSTITUTE_VALUE = 1;

  // for persistence
  private static final long serialVersionUID = 2482784386324777355L;

  /**
   * getUniqueKey reads this for every missing key part: IGNORE_EVENT drops the whole event, and
   * SUBSTITUTE_VALUE puts the placeholder into the key instead.
   */
  protected int missingAttributeHandling = IGNORE_EVENT;
  /**
   * Key parts are joined in array order, so the same values produced by handlers in a different
   * order give a different key.
   */
  protected AttributeHandling[] uniqueAttributes;
  /**
   * The separator is written before every key part, including the first, so every non-null key
   * begins with it.
   */
  private static final String KeyConcatenationSeparator = "|";
  /**
   * This placeholder stands in for a missing value, so an event lacking an attribute shares a key
   * with another event whose attribute value renders as the same text.
   */
  private static final String MissingKeySubstitutionValue = "?";
  /**
   * This flag is passed to the prototype's createClone for clones made to process an event and for
   * the throwaway clone in deactivateKeyOnEvent; key activation passes false instead.
   */
  static final boolean REACT_HARSH = true;
  /**
   * Whether a clone that did not process an event is kept in the MRU buffer for reuse.
   */
  private static final boolean RECYCLE_CLONES = true;

  /**
   * All clones come from this prototype's createClone. Its activation interval also supplies the
   * key activation and key deactivation event types used in getEventTypedProcessors.
   */
  private CloneableRule cloneParent;
  /**
   * This becomes true when an inactive manager is switched on by a key activation. From then on,
   * processing serves only keys already in the clone map, until a manager-wide activation or the
   * activation callback sets it back to false.
   */
  private transient boolean activatedKeysOnly;
  /**
   * Holds keys refused while all keys are processed. deactivateKeyOnEvent adds to it; key
   * activation of that key, manager-wide activation, reset and the activation callback remove
   * entries.
   */
  private transient Set excludedKeys;
  /**
   * Maps each grouping key to its clone. A Hashtable rejects null keys and values and synchronizes
   * single calls. Like the other transient state, it stays null until triggerOnLoadActions runs.
   */
  protected transient Map clones;
  /**
   * Keeps the one clone that most recently failed to process its event, so the next event with the
   * same key can reuse it instead of building another.
   */
  protected transient MRUBuffer mruBuffer;

  public CloneManager(
    ACTContext context,
    CloneableRule cloneParent,
    AttributeHandling[] uniqueAttributes,
    int missingAttributeHandling
  ) throws
    Exception
  {
    // The manager takes its name, comment and forwards-only flag from the prototype, so it runs
    // under the prototype's identity.
    super( context, cloneParent.getName(), cloneParent.getComment(), cloneParent.getProcessForwardsOnly() );

    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.entry( TraceLevel.MIN, CLASSNAME, "ctor", new Object[] {
        "cloneParent", Formatting.formatArray( uniqueAttributes ), new Integer( missingAttributeHandling )
      } );
    }

    this.cloneParent = cloneParent;

    activatedKeysOnly = false;
    // setMissingAttributeHandling throws IllegalArgumentException for an unknown strategy, so
    // construction fails instead of leaving a value that getUniqueKey would reject later.
    setUniqueAttributes( uniqueAttributes );
    setMissingAttributeHandling( missingAttributeHandling );

    // make sure the master rule comes in as "inactive".
    this.cloneParent.getActivationInterval().setStartTime( ActivationInterval.Start.INACTIVE_WHEN_LOADED );

    logger.exit( TraceLevel.MIN, CLASSNAME, "ctor" );
  }

  /**
   * The prototype gets the same parent block as the manager.
   */
  public void setParent( final RuleBlock source ) {
    super.setParent( source );
    cloneParent.setParent( source );
  }

  /**
   * The prototype gets the same expressions as the manager; getUniqueKey hands the manager's own
   * expressions to the attribute handlers.
   */
  public void setExpressions( final RuleExpressions source ) {
    super.setExpressions( source );
    cloneParent.setExpressions( source );
  }

  /**
   * Passes an event to the clone belonging to its grouping key, creating the clone if needed.
   */
  public boolean processEvent(
    final IEvent event,
    final ExecutionData data
  ) throws
    EngineException
  {
    // Events reach patternProcessEvent only while the manager is active. For a forwards-only rule,
    // they also need to be internal events; otherwise the result stays false.
    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      if ( logger.isTraceable( TraceLevel.MID ) ) {
        logger.entry( TraceLevel.MID, CLASSNAME, "processEvent", new Object[] { TraceUtil.toID( this ), getNodeName(), TraceUtil.toID( event ), data } );
      }
      else {
        logger.entry( TraceLevel.MIN, CLASSNAME, "processEvent", getNodeName(), TraceUtil.toID( event ) );
      }
    }

    boolean processed = false;

    try {
      // The manager's lock covers the whole pattern step. Key computation, clone lookup and map
      // updates for one event therefore cannot interleave with another event, or with the typed
      // processors, which lock the same object.
      synchronized ( this ) {
        if ( isActive() ) {
          if ( (! getProcessForwardsOnly()) || data.isInternalEvent() ) {
            // The library is initialized with this event's execution data before any key
            // expression or clone runs.
            actlib.initialize( data );

            if ( traceLogger.isTraceable( TraceLevel.MAX ) ) {
              traceLogger.trace( TraceLevel.MAX, "ACT_Internal", "Rule:       ", new StringBuffer().append( getNodeName() ).append( " received event " ).append( TraceUtil.toID( event ) ).toString() );
            }

            processed = patternProcessEvent( event, data );
          }
        }
      }
    }
    catch ( final EngineException e ) {
      // Engine exceptions are logged and rethrown unchanged; any other exception goes to the
      // branch below and is wrapped.
      logger.exception( LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "processEvent", e );

      if ( traceLogger.isTraceable( TraceLevel.MID ) ) {
        traceLogger.exception( TraceLevel.MID, "ACT_Internal", "Rule:       ", e );
      }

      throw e;
    }
    catch ( final Exception e ) {
      // A runtime exception from a clone or a handler is wrapped with the node name, so callers
      // only ever see EngineException from this method.
      final EngineNodeException failure = new EngineNodeException( getNodeName(), "UNEXPECTED_PROCESS_EVENT_ERROR", new Object[] { getNodeName() }, e );

      logger.exception( LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "processEvent", failure );

      if ( traceLogger.isTraceable( TraceLevel.MID ) ) {
        traceLogger.exception( TraceLevel.MID, "ACT_Internal", "Rule:       ", failure );
      }

      throw failure;
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "processEvent", processed );
    return processed;
  }

  /**
   * processEvent calls this under the manager's lock; the method itself does not lock the manager
   * while reading and updating the map, the buffer and the key state. It returns true only when
   * some clone reports that it processed the event.
   */
  public boolean patternProcessEvent(
    final IEvent event,
    final ExecutionData data
  ) throws
    EngineException
  {
    if ( logger.isTraceable( TraceLevel.MID ) ) {
      logger.entry( TraceLevel.MID, CLASSNAME, "patternProcessEvent", new Object[] { getNodeName(), TraceUtil.toID( event ), data } );
    }

    boolean processed = false;
    final String key = getUniqueKey( event );

    // If `key' is equal to null then the rule received an event that
    // did not have a value for a unique attribute that it was set to
    // ignore.
    if ( key != null ) {
      // A clone that is in the map but has become inactive is treated as absent. A fresh or
      // buffered clone then replaces it in the map, if that clone processes the event.
      CloneableRule clone = (CloneableRule) clones.get( key );

      if ( clone != null ) {
        // Checking isActive and processing under the clone's own lock keeps both steps together
        // for this clone.
        synchronized ( clone ) {
          if ( clone.isActive() ) {
            processed = clone.processEvent( event, data );
          }
          else {
            clone = null;
          }
        }
      }

      if ( clone == null ) {
        // In keys-only mode no clone is created. Only keys that activateKeyOnEvent put in the map
        // are served, so events for any other key are dropped.
        if ( activatedKeysOnly ) {
          if ( logger.isTraceable( TraceLevel.MAX ) ) {
            logger.trace( TraceLevel.MAX, CLASSNAME, "patternProcessEvent", new StringBuffer( "The key has not yet been activated: " ).append( key ).toString() );
          }
        }
        else if ( excludedKeys.contains( key ) ) {
          // An excluded key gets no new clone. Since key deactivation adds keys only in all-keys
          // mode, this branch matters only there.
          if ( logger.isTraceable( TraceLevel.MAX ) ) {
            logger.trace( TraceLevel.MAX, CLASSNAME, "patternProcessEvent", new StringBuffer( "The key is in the exclusion list: " ).append( key ).toString() );
          }
        }
        else {
          // The new clone processes the event before it is stored, so a clone that ignores its
          // first event never enters the map.
          final CloneableRule newClone = createClone( key );
          processed = newClone.processEvent( event, data );

          // The clone is stored only if it processed the event and is still active afterwards. A
          // clone that deactivated itself while processing is neither stored nor buffered.
          if ( processed ) {
            synchronized ( newClone ) {
              if ( newClone.isActive() ) {
                clones.put( key, newClone );
              }
            }
          }
          else {
            // reset and keep in the MRU buffer
            newClone.reset();
            // This overwrites whatever clone the buffer held, so only the latest unused clone is
            // kept.
            mruBuffer.putClone( key, newClone );
          }
        }
      }
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "patternProcessEvent", processed );
    return processed;
  }

  /**
   * Example: an event with key "|h1" finds no clone, the new clone ignores it, and it is parked.
   * The next "|h1" event gets that same clone back here. A "|h2" event in between would get a new
   * clone and, if that one also ignored it, replace "|h1" in the buffer.
   */
  protected CloneableRule createClone( final String key ) throws EngineNodeException {
    logger.entry( TraceLevel.MID, CLASSNAME, "createClone", key );

    CloneableRule clone = null;

    if ( RECYCLE_CLONES ) {
      // A hit empties the buffer, so a parked clone is handed out at most once.
      clone = mruBuffer.getClone( key );
    }

    if ( clone == null ) {
      // Only this processing path uses REACT_HARSH; key activation and the throwaway deactivation
      // clone call the prototype directly with their own flag.
      clone = cloneParent.createClone( key, this, REACT_HARSH );
    }

    logger.exit( TraceLevel.MID, CLASSNAME, "createClone", clone != null );
    return clone;
  }

  /**
   * Sets the attributes whose values make up the grouping key of an event.
   *
   * @param handlers
   */
  public void setUniqueAttributes( final AttributeHandling[] handlers ) {
    // The array is stored as given, not copied, so later changes to it by the caller show up in
    // the keys that follow.
    uniqueAttributes = handlers;
  }

  /**
   * Sets how an event with a missing key attribute is handled.
   *
   * @param strategy IGNORE_EVENT or SUBSTITUTE_VALUE
   */
  public void setMissingAttributeHandling( final int strategy ) {
    // This call is made only for its check: it throws IllegalArgumentException for an unknown
    // value. Because it runs before the assignment, the field keeps its old value in that case.
    getMissingAttributeHandlingAsString( strategy );

    missingAttributeHandling = strategy;
  }

  public int getMissingAttributeHandling() {
    return missingAttributeHandling;
  }

  /**
   * Maps the constants to their configuration names. SUBSTITUTE_VALUE is named "ignoreAttribute",
   * which is the name convertMissingAttributeHandling accepts, so for valid input the two methods
   * undo each other.
   */
  public static String getMissingAttributeHandlingAsString( final int strategy ) {
    switch ( strategy )
    {
    case IGNORE_EVENT :
      return "ignoreEvent";
    case SUBSTITUTE_VALUE :
      return "ignoreAttribute";
    }

    // Any integer other than the two constants falls through the switch to here.
    throw new IllegalArgumentException();
  }

  public static int convertMissingAttributeHandling( final String value ) throws EngineException {
    // Matching is exact and case-sensitive; a null value fails with NullPointerException from the
    // equals call.
    if ( value.equals( "ignoreEvent" ) ) {
      return IGNORE_EVENT;
    }
    else if ( value.equals( "ignoreAttribute" ) ) {
      return SUBSTITUTE_VALUE;
    }

    // An unknown name becomes an EngineException carrying the name as its message argument, unlike
    // the integer check, which throws IllegalArgumentException.
    throw new EngineException( "INVALID_MISSING_ATTRIBUTE_VALUE", new Object[] { value } );
  }

  /**
   * Builds the grouping key for the given event from the values of the unique attributes.
   *
   * @param event
   * @return the key, or null if the event is to be ignored
   */
  private String getUniqueKey( final IEvent event ) throws EngineNodeException, ExpressionException {
    // Example with two handlers reading "host" and "port": values "h1" and 80 give "|h1|80". If
    // port is missing, IGNORE_EVENT returns null and SUBSTITUTE_VALUE gives "|h1|?". Values are
    // rendered with toString, so distinct values with the same text share a key.
    if ( logger.isTraceable( TraceLevel.MID ) ) {
      logger.entry( TraceLevel.MID, CLASSNAME, "getUniqueKey", TraceUtil.toID( event ) );
    }

    Object value = null;
    final StringBuffer sb = new StringBuffer();
    final int elements = uniqueAttributes.length;

    // Handlers run in array order. Under IGNORE_EVENT the loop returns at the first missing value,
    // so later handlers are not evaluated for that event.
    for ( int i = 0; i < elements; ++i ) {
      sb.append( KeyConcatenationSeparator );

      try {
        // An ExpressionException from a handler is logged and rethrown as is. Any other exception,
        // such as AttributeAlias's IllegalArgumentException for an untyped event, is wrapped in an
        // ExpressionException that points at the grouping-key computation.
        value = uniqueAttributes[i].getAttribute( logger, actlib, event, expressions );
      }
      catch ( final ExpressionException e ) {
        logException( CLASSNAME, "getUniqueKey", e );

        if ( logger.isTraceable( TraceLevel.MAX ) ) {
          logger.trace( TraceLevel.MAX, CLASSNAME, "getUniqueKey", Formatting.message( "Error extracting unique key from event {0} using attributes: {1}.", new Object[] { TraceUtil.toID( event ), uniqueAttributes } ) );
        }

        throw e;
      }
      catch ( final Exception e ) {
        logException( CLASSNAME, "getUniqueKey", e );

        if ( logger.isTraceable( TraceLevel.MAX ) ) {
          logger.trace( TraceLevel.MAX, CLASSNAME, "getUniqueKey", Formatting.message( "Error extracting unique key from event {0} using attributes: {1}.", new Object[] { TraceUtil.toID( event ), uniqueAttributes } ) );
        }

        throw new ExpressionException( getNodeName(), "UNEXPECTED_EXPRESSION_FAILURE", ResponseInfo.GROUPING_KEY_COMPUTED_VALUE.asLocation( getNodeName() ), -1, e );
      }

      // A null result counts as a missing part, whatever reason the handler had for returning
      // null.
      if ( value == null ) {
        switch ( missingAttributeHandling )
        {
          case IGNORE_EVENT :
            if ( logger.isTraceable( TraceLevel.MAX ) ) {
              logger.trace( TraceLevel.MAX, CLASSNAME, "getUniqueKey", new StringBuffer().append( getNodeName() ).append( " couldn't build the grouping key because of missing attribute: " ).append( uniqueAttributes[i] ).toString() );
            }

            logger.exit( TraceLevel.MID, CLASSNAME, "getUniqueKey", null );
            return null;

          case SUBSTITUTE_VALUE :
            sb.append( MissingKeySubstitutionValue );
            break;

          // This branch is reached only if the field holds neither constant, which the setter
          // refuses to store.
          default :
            // this should never get displayed, since the property was examined on object construction:
            throw new EngineNodeException( getNodeName(), "CLONEMANAGER_CORRUPTED" );
        }
      }
      else {
        sb.append( value.toString() );
      }
    }

    final String s = sb.toString();
    logger.exit( TraceLevel.MID, CLASSNAME, "getUniqueKey", s );

    return s;
  }

  /**
   * Clears the excluded keys and deactivates all clones before resetting the rule.
   */
  protected void reset() throws
    EngineException
  {
    // Exclusions are cleared first, then the clones are deactivated with a null event. If that
    // throws, the exception propagates before super.reset runs. The keys-only flag and the map
    // entries are left as they are.
    logger.entry( TraceLevel.MID, CLASSNAME, "reset" );

    excludedKeys.clear();

    if ( ! clones.isEmpty() ) {
      deactivateClones( null );
    }

    super.reset();

    logger.exit( TraceLevel.MID, CLASSNAME, "reset" );
  }

  /**
   * AbstractRule override; the manager keeps no event list of its own.
   */
  protected EventList createEventList()
  {
    return null;
  }

  /**
   * AbstractRule override; the manager has no built-in variables of its own.
   *
   * @return an empty map.
   */
  protected Map buildBuiltInVariables()
  {
    // A new empty map is returned on each call, so a caller may change it without affecting the
    // manager.
    return new HashMap();
  }

  protected void triggerOnActivationActions( final IEvent event ) throws
    EngineNodeException
  {
    logger.entry( TraceLevel.MID, CLASSNAME, "triggerOnActivationActions" );

    // The inherited actions run first and the key state is reset afterwards, so each activation
    // starts with all keys processed, no exclusions and an empty map.
    super.triggerOnActivationActions( event );

    activatedKeysOnly = false;		// reset state
    // Clones from an earlier cycle are dropped from the map here without being deactivated.
    clones.clear();
    excludedKeys.clear();

    logger.exit( TraceLevel.MID, CLASSNAME, "triggerOnActivationActions" );
  }

  protected void triggerOnDeactivationActions( final IEvent event ) throws
    EngineNodeException
  {
    logger.entry( TraceLevel.MID, CLASSNAME, "triggerOnDeactivationActions" );

    // Holds the collected clone failures, so the inherited deactivation still runs when some
    // clones failed.
    EngineCollectionException extra = null;

    try {
      // Clones are deactivated with the deactivating event, before the manager's own deactivation
      // actions run.
      deactivateClones( event );
    }
    catch ( final EngineCollectionException e ) {
      logger.exception( LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "triggerOnDeactivationActions", e );

      if ( traceLogger.isTraceable( TraceLevel.MID ) ) {
        traceLogger.exception( TraceLevel.MID, "ACT_Internal", "Rule:       ", e );
      }

      extra = e;
    }

    try {
      // Only an ExpressionException from the inherited actions is caught; any other exception
      // propagates at once.
      super.triggerOnDeactivationActions( event );
    }
    catch ( final ExpressionException e ) {
      logger.exception( LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "triggerOnDeactivationActions", e );

      if ( traceLogger.isTraceable( TraceLevel.MID ) ) {
        traceLogger.exception( TraceLevel.MID, "ACT_Internal", "Rule:       ", e );
      }

      // With no earlier clone failure, the expression exception is rethrown as is. Otherwise it
      // joins the collection, and both are reported together below.
      if ( extra == null ) {
        throw e;
      }
      else {
        extra.addContributingException( e );
      }
    }

    if ( extra != null ) {
      // Example: two clones fail and the inherited actions throw an ExpressionException. One
      // EngineNodeException is thrown, wrapping a collection that holds three contributing
      // exceptions.
      throw new EngineNodeException( getNodeName(), "EXCEPTION_DEACTIVATING_CLONEMANAGER", new Object[] { getNodeName() }, extra );
    }

    logger.exit( TraceLevel.MID, CLASSNAME, "triggerOnDeactivationActions" );
  }

  protected void triggerVariableInitialization() {
    // no variables are initialized for a CloneManager
  }

  protected void triggerOnLoadActions() throws
    EngineNodeException
  {
    logger.entry( TraceLevel.MID, CLASSNAME, "triggerOnLoadActions" );

    // The working collections are created after the inherited load actions. They are transient, so
    // a deserialized manager has none until this runs again.
    super.triggerOnLoadActions();

    // The synchronized wrapper and the Hashtable synchronize single calls only; compound steps
    // such as lookup-then-store rely on the manager's lock.
    excludedKeys = Collections.synchronizedSet( new HashSet() );
    clones = new Hashtable();
    mruBuffer = new MRUBuffer();

    logger.exit( TraceLevel.MID, CLASSNAME, "triggerOnLoadActions" );
  }

  protected void triggerOnUnloadActions() throws
    EngineException
  {
    logger.entry( TraceLevel.MID, CLASSNAME, "triggerOnUnloadActions" );

    // Nulling the fields drops the references to all clones, including the buffered one;
    // triggerOnLoadActions must run again before events are handled.
    excludedKeys = null;
    clones = null;
    mruBuffer = null;

    super.triggerOnUnloadActions();

    logger.exit( TraceLevel.MID, CLASSNAME, "triggerOnUnloadActions" );
  }

  /**
   * Removes the given clone from the active clones.
   *
   * @param rule
   */
  public void destroyClone( final CloneableRule rule ) {
    // The entry is looked up by the clone's ID, so it is removed only if it was stored under that
    // same string.
    final String key = rule != null ? rule.getCloneID() : null;

    logger.entry( TraceLevel.MID, CLASSNAME, "destroyClone", getNodeName(), key );
    clones.remove( key );
    logger.exit( TraceLevel.MID, CLASSNAME, "destroyClone" );
  }

  /**
   * Deactivates every current clone, collecting any failures into one exception.
   */
  private void deactivateClones( final IEvent event ) throws
    EngineCollectionException
  {
    if ( logger.isTraceable( TraceLevel.MID ) ) {
      logger.entry( TraceLevel.MID, CLASSNAME, "deactivateClones", TraceUtil.toID( event ) );
    }

    Iterator iter;
    EngineCollectionException failure;

    // Locking the Hashtable's own monitor blocks its other synchronized methods while the values
    // are copied.
    synchronized ( clones ) {
      // copy to avoid ConcurrentModificationExceptions
      iter = (new ArrayList( clones.values() )).iterator();
      failure = null;
    }

    // Every clone is tried even after a failure, and the failures are gathered into one exception
    // thrown after the loop. The clones stay in the map; this method only deactivates them.
    while ( iter.hasNext() ) {
      final CloneableRule clone = (CloneableRule) iter.next();

      try {
        clone.deactivate( event );
      }
      catch ( final Exception e ) {
        logger.exception( LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "deactivateClones", e );
        traceLogger.exception( TraceLevel.MID, "ACT_Internal", "Rule:       ", e );

        if ( failure == null ) {
          failure = new EngineCollectionException( "ERRORS_DEACTIVATING_MASTER_RULE" );
        }

        failure.addContributingException( e );
      }
    }

    if ( failure != null ) {
      throw failure;
    }

    logger.exit( TraceLevel.MID, CLASSNAME, "deactivateClones" );
  }

  protected boolean activateOnEvent( final IEvent event ) throws
    EngineNodeException
  {
    // Returns true only when an inactive manager is activated here. An active manager that leaves
    // keys-only mode or lifts its exclusions still returns false.
    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.entry( TraceLevel.MIN, CLASSNAME, "activateOnEvent", getNodeName(), TraceUtil.toID( event ) );
    }

    boolean activated = false;

    // Nothing to do if we're already active and processing all keys.
    final boolean active = isActive();

    if ( (! active ) || activatedKeysOnly || excludedKeys.size() > 0 ) {
      if ( eventActivates( event ) ) {
        // When the manager is already active, activate is not called; the scope just widens to all
        // keys, and the existing clones stay in the map.
        if ( active ) {
          activatedKeysOnly = false;
          excludedKeys.clear();
        }
        else {
          // The inherited activate decides the result; if it fails, the manager stays inactive and
          // the key state is untouched.
          activated = activate( event );
        }

        logger.trace( TraceLevel.MIN, CLASSNAME, "activateOnEvent", "All grouping keys will now be processed." );
      }
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "activateOnEvent", activated );
    return activated;
  }

  protected boolean activateKeyOnEvent( final IEvent event ) throws
    EngineNodeException
  {
    // Example: the manager is inactive, and an event with key "|h1" makes its new clone accept
    // activation. The manager is activated, keys-only mode starts and "|h1" is stored, so
    // processing then serves only "|h1". In another case the manager is active with "|h2"
    // excluded: a matching "|h2" event lifts the exclusion, stores the clone and returns false.
    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.entry( TraceLevel.MIN, CLASSNAME, "activateKeyOnEvent", getNodeName(), TraceUtil.toID( event ) );
    }

    boolean activated = false;

    final boolean active = isActive();

    // Same guard as activateOnEvent: if the manager is active, processes all keys and excludes
    // none, every key is already served and the event is ignored.
    if ( (! active ) || activatedKeysOnly || excludedKeys.size() > 0 ) {
      final String key = getUniqueKey( event );

      // If 'key' is equal to null then the rule received an event that
      // did not have an attribute or one of its extracted values that
      // it was set to ignore.
      if ( key != null ) {
        CloneableRule clone = (CloneableRule) clones.get( key );
        // arm stays false when an active clone already exists for the key, so a repeated key
        // activation changes nothing.
        boolean arm = false;

        if ( clone != null ) {
          synchronized ( clone ) {
            if ( ! clone.isActive() ) {
              clone = null;
            }
          }
        }

        if ( clone == null ) {
          // A new clone is made with false as the third argument and asked whether this event
          // activates it; the clone is kept only if it says yes.
          clone = cloneParent.createClone( key, this, false );
          arm = clone.activateOnEvent( event );
        }

        if ( arm ) {
          // keys must now be specifically activated from this point on:
          if ( ! active ) {
            // If activate fails, the flag and the map stay unchanged and the clone is discarded.
            // The keys-only flag and the stored clone are set only after activate returns true.
            activated = activate( event );

            if ( activated ) {
              activatedKeysOnly = true;
              clones.put( key, clone );

              logger.trace( TraceLevel.MIN, CLASSNAME, "activateKeyOnEvent", "Keys must now be specifically activated." );
            }
          }
          else {
            // The clone is stored as well as the exclusion lifted, so processing finds it directly
            // in either mode.
            excludedKeys.remove( key );

            clones.put( key, clone );

            if ( logger.isTraceable( TraceLevel.MAX ) ) {
              logger.trace( TraceLevel.MAX, CLASSNAME, "activateKeyOnEvent", new StringBuffer().append( key ).append( " is now an acceptable key to this rule." ).toString() );
            }
          }
        }
      }
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "activateKeyOnEvent", activated );
    return activated;
  }

  protected boolean activateEitherOnEvent( final IEvent event ) throws
    EngineNodeException
  {
    // Manager-wide activation is tried first, and the key check runs only if it returned false.
    // Example: active in keys-only mode, an event matching both makes activateOnEvent end
    // keys-only mode and return false. activateKeyOnEvent then sees an active manager with all
    // keys and no exclusions, and does nothing.
    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.entry( TraceLevel.MIN, CLASSNAME, "activateEitherOnEvent", getNodeName(), TraceUtil.toID( event ) );
    }

    boolean activated = false;

    // The same guard is repeated inside both callees.
    if ( (! isActive() ) || activatedKeysOnly || excludedKeys.size() > 0 ) {
      activated = activateOnEvent( event ) || activateKeyOnEvent( event );
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "activateEitherOnEvent", activated );
    return activated;
  }

  protected boolean deactivateKeyOnEvent( final IEvent event ) throws
    EngineNodeException
  {
    // Returns true when the key's clone, or a throwaway clone, reports deactivation. Events with a
    // null key and keys already excluded are ignored.
    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.entry( TraceLevel.MIN, CLASSNAME, "deactivateKeyOnEvent", getNodeName(), TraceUtil.toID( event ) );
    }

    boolean deactivated = false;

    if ( isActive() ) {
      final String key = getUniqueKey( event );

      // If 'key' is equal to null then the rule received an event that
      // did not have an attribute or one of its extracted values that
      // it was set to ignore.
      if ( key != null && ! excludedKeys.contains( key ) ) {
        CloneableRule clone = (CloneableRule) clones.get( key );

        // An active clone in the map decides for itself. Once it is inactive, processing treats
        // the key as having no clone; in keys-only mode no replacement is then created.
        if ( clone != null ) {
          synchronized ( clone ) {
            if ( clone.isActive() ) {
              deactivated = clone.deactivateOnEvent( event );
            }
            else {
              clone = null;
            }
          }
        }

        // In all-keys mode, a key without an active clone may still need excluding, so a temporary
        // clone from the prototype is asked and then discarded. In keys-only mode such a key is
        // not served anyway, so nothing is done.
        if ( clone == null && ! activatedKeysOnly ) {
          if ( logger.isTraceable( TraceLevel.MAX ) ) {
            logger.trace( TraceLevel.MAX, CLASSNAME, "deactivateKeyOnEvent", new StringBuffer( "Creating a dummy clone to determine if the following key should be filtered out: " ).append( key ).toString() );
          }

          clone = cloneParent.createClone( key, this, true );
          deactivated = clone.deactivateOnEvent( event );
          clone = null;
        }

        if ( deactivated ) {
          // The key is added to the exclusions only in all-keys mode; in keys-only mode the
          // clone's own deactivation already stops the key. Example: in all-keys mode,
          // deactivating "|h3" adds it to excludedKeys, and processing then creates no clone for
          // "|h3" until a key or manager activation lifts the exclusion.
          if ( ! activatedKeysOnly ) {
            if ( excludedKeys.isEmpty() ) {
              logger.trace( TraceLevel.MIN, CLASSNAME, "deactivateKeyOnEvent", "Grouping keys are now being excluded." );
            }

            excludedKeys.add( key );

            if ( logger.isTraceable( TraceLevel.MAX ) ) {
              logger.trace( TraceLevel.MAX, CLASSNAME, "deactivateKeyOnEvent", new StringBuffer().append( key ).append( " is now an excluded key for this rule." ).toString() );
            }
          }
        }
      }
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "deactivateKeyOnEvent", deactivated );
    return deactivated;
  }

  protected boolean deactivateEitherOnEvent( final IEvent event ) throws
    EngineNodeException
  {
    // Manager-wide deactivation runs first and key deactivation only if it returned false, so an
    // event that turns off the whole manager does not also exclude its key.
    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.entry( TraceLevel.MIN, CLASSNAME, "deactivateEitherOnEvent", getNodeName(), TraceUtil.toID( event ) );
    }

    boolean deactivated = false;

    if ( isActive() ) {
      deactivated = deactivateOnEvent( event ) || deactivateKeyOnEvent( event );
    }

    logger.exit( TraceLevel.MIN, CLASSNAME, "deactivateEitherOnEvent", deactivated );
    return deactivated;
  }


  /**
   * Return our string representation, including the clones and excluded keys when loaded.
   */
  public String toString() {
    // The last character of the inherited text is cut and "]" is appended at the end, so the extra
    // fields sit inside the same brackets. This relies on the inherited text ending in a single
    // closing character.
    final StringBuffer sb = new StringBuffer( super.toString() );

    sb.setLength( sb.length() - 1 );
    sb.append( ", uniqueAttributes=" ).append( Formatting.formatArray( uniqueAttributes ) );
    sb.append( ", ignoreMissingAttributes=" ).append( getMissingAttributeHandlingAsString( getMissingAttributeHandling() ) );
    sb.append( ", cloneParent=" ).append( cloneParent );

    // Clones and excluded keys are shown only while loaded, when the collections exist; the clones
    // are copied under the map's lock before formatting.
    synchronized ( this ) {
      if ( isLoaded() ) {
        sb.append( ", clones=" );
        final ArrayList values = new ArrayList();

        synchronized ( clones ) {
          values.addAll( clones.values() );
        }

        sb.append( Formatting.formatCollection( values ) );
        sb.append( ", excludedKeys=" ).append( excludedKeys.toString() );
      }
    }

    sb.append( "]" );
    return sb.toString();
  }

  public Map getEventTypedProcessors() {
    // The map is built once and cached in eventProcessors, and later calls return it unchanged.
    // Each branch removes the type from all later sets, so every type is put exactly once. A
    // processor instance is created on first need and shared by all types that need the same
    // combination.
    logger.entry( TraceLevel.MIN, CLASSNAME, "getEventTypedProcessors" );

    if ( eventProcessors == null ) {
      eventProcessors = new HashMap();

      // Manager activation types come from the manager's interval. Key activation types come from
      // the prototype's interval, and the processed types from the prototype's eventTypes.
      final ActivationInterval activationInterval = getActivationInterval();
      // The arrays are copied into HashSets, so the removals below work on copies.
      final HashSet eventTypes = new HashSet( Arrays.asList( cloneParent.eventTypes ) );
      final HashSet activationEventTypes = new HashSet( Arrays.asList( activationInterval.getActivationEventTypes() ) );
      final HashSet deactivationEventTypes = new HashSet( Arrays.asList( activationInterval.getDeactivationEventTypes() ) );
      final ActivationInterval keyActivationInterval = cloneParent.getActivationInterval();
      final HashSet keyActivationEventTypes = new HashSet( Arrays.asList( keyActivationInterval.getActivationEventTypes() ) );
      final HashSet keyDeactivationEventTypes = new HashSet( Arrays.asList( keyActivationInterval.getDeactivationEventTypes() ) );

      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Configured EventTypes = " ).append( eventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Configured ActivationEventTypes = " ).append( activationEventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Configured DeactivationEventTypes = " ).append( deactivationEventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Configured KeyActivationEventTypes = " ).append( keyActivationEventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Configured KeyDeactivationEventTypes = " ).append( keyDeactivationEventTypes ).toString() );
      }

      // NO_TYPE acts as a wildcard: a set that contains it also takes every type named in the
      // other four. The expansions run in this order, so a later set copies the already expanded
      // earlier ones. Example: eventTypes {NO_TYPE} and activation {"Start"} make eventTypes
      // {NO_TYPE, "Start"}, so "Start" is both an activation type and a processed type.
      if ( eventTypes.contains( IEvent.NO_TYPE ) ) {
        eventTypes.addAll( activationEventTypes );
        eventTypes.addAll( deactivationEventTypes );
        eventTypes.addAll( keyActivationEventTypes );
        eventTypes.addAll( keyDeactivationEventTypes );
      }

      // The same wildcard rule applies in turn to each remaining set.
      if ( activationEventTypes.contains( IEvent.NO_TYPE ) ) {
        activationEventTypes.addAll( eventTypes );
        activationEventTypes.addAll( deactivationEventTypes );
        activationEventTypes.addAll( keyActivationEventTypes );
        activationEventTypes.addAll( keyDeactivationEventTypes );
      }

      if ( deactivationEventTypes.contains( IEvent.NO_TYPE ) ) {
        deactivationEventTypes.addAll( eventTypes );
        deactivationEventTypes.addAll( activationEventTypes );
        deactivationEventTypes.addAll( keyActivationEventTypes );
        deactivationEventTypes.addAll( keyDeactivationEventTypes );
      }

      if ( keyActivationEventTypes.contains( IEvent.NO_TYPE ) ) {
        keyActivationEventTypes.addAll( eventTypes );
        keyActivationEventTypes.addAll( activationEventTypes );
        keyActivationEventTypes.addAll( deactivationEventTypes );
        keyActivationEventTypes.addAll( keyDeactivationEventTypes );
      }

      if ( keyDeactivationEventTypes.contains( IEvent.NO_TYPE ) ) {
        keyDeactivationEventTypes.addAll( eventTypes );
        keyDeactivationEventTypes.addAll( activationEventTypes );
        keyDeactivationEventTypes.addAll( deactivationEventTypes );
        keyDeactivationEventTypes.addAll( keyActivationEventTypes );
      }

      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Working EventTypes = " ).append( eventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Working ActivationEventTypes = " ).append( activationEventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Working DeactivationEventTypes = " ).append( deactivationEventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Working KeyActivationEventTypes = " ).append( keyActivationEventTypes ).toString() );
        logger.trace( TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", new StringBuffer( "Working KeyDeactivationEventTypes = " ).append( keyDeactivationEventTypes ).toString() );
      }

      // define these here but instantiate as needed:
      AbstractRule.ActivateProcessor a = null;
      AbstractRule.ActivateProcessProcessor ap = null;
      AbstractRule.ActivateProcessDeactivateProcessor apd = null;
      ActivateProcessDeactivateKeyProcessor apdk = null;
      ActivateProcessDeactivateEitherProcessor apde = null;
      AbstractRule.ActivateDeactivateProcessor ad = null;
      ActivateDeactivateKeyProcessor adk = null;
      ActivateDeactivateEitherProcessor ade = null;
      ActivateKeyProcessor k = null;
      ActivateKeyProcessProcessor kp = null;
      ActivateKeyProcessDeactivateProcessor kpd = null;
      ActivateKeyProcessDeactivateKeyProcessor kpdk = null;
      ActivateKeyProcessDeactivateEitherProcessor kpde = null;
      ActivateKeyDeactivateProcessor kd = null;
      ActivateKeyDeactivateKeyProcessor kdk = null;
      ActivateKeyDeactivateEitherProcessor kde = null;
      ActivateEitherProcessor e = null;
      ActivateEitherProcessProcessor ep = null;
      ActivateEitherProcessDeactivateProcessor epd = null;
      ActivateEitherProcessDeactivateKeyProcessor epdk = null;
      ActivateEitherProcessDeactivateEitherProcessor epde = null;
      ActivateEitherDeactivateProcessor ed = null;
      ActivateEitherDeactivateKeyProcessor edk = null;
      ActivateEitherDeactivateEitherProcessor ede = null;
      AbstractRule.ProcessDeactivateProcessor pd = null;
      ProcessDeactivateKeyProcessor pdk = null;
      ProcessDeactivateEitherProcessor pde = null;
      AbstractRule.DeactivateProcessor d = null;
      DeactivateKeyProcessor dk = null;
      DeactivateEitherProcessor de = null;

      // Notation:	A = event in activation, K = event in key activation
      //		D = event in deactivation, J = event in key deactivation
      //		& = AND, ~ = NOT
      // Each event type is handled by the first set it appears in, and removed
      // from the later sets so that it is mapped only once.

      for ( final Iterator iter = eventTypes.iterator(); iter.hasNext(); ) {
        // Every type in this first loop is processed. The branches wrap the processing with
        // manager activation, key activation or both ("Either"), and with deactivation of the same
        // kinds. Removing the type from each later set keeps the later loops from mapping it
        // again.
        final String eventType = (String) iter.next();

        // Example: "Alert" is in eventTypes and deactivation only. The removals from the
        // activation and key activation sets fail, the deactivation removal succeeds and the key
        // deactivation removal fails, so "Alert" maps to the shared ProcessDeactivateProcessor.
        if ( activationEventTypes.remove( eventType ) ) {
          if ( keyActivationEventTypes.remove( eventType ) ) {
            if ( deactivationEventTypes.remove( eventType ) ) {
              if ( keyDeactivationEventTypes.remove( eventType ) ) {
                // A & K & D & J
                if ( epde == null ) {
                  epde = new ActivateEitherProcessDeactivateEitherProcessor();
                }

                eventProcessors.put( eventType, epde );
              }
              else {
                // A & K & D & ~J
                if ( epd == null ) {
                  epd = new ActivateEitherProcessDeactivateProcessor();
                }

                eventProcessors.put( eventType, epd );
              }

              continue;
            }

            if ( keyDeactivationEventTypes.remove( eventType ) ) {
              // A & K & ~D & J
              if ( epdk == null ) {
                epdk = new ActivateEitherProcessDeactivateKeyProcessor();
              }

              eventProcessors.put( eventType, epdk );
              continue;
            }

            // A & K & ~D & ~J
            if ( ep == null ) {
              ep = new ActivateEitherProcessProcessor();
            }

            eventProcessors.put( eventType, ep );
            continue;
          }

          // A & ~K
          if ( deactivationEventTypes.remove( eventType ) ) {
            if ( keyDeactivationEventTypes.remove( eventType ) ) {
              // A & ~K & D & J
              if ( apde == null ) {
                apde = new ActivateProcessDeactivateEitherProcessor();
              }

              eventProcessors.put( eventType, apde );
              continue;
            }

            // A & ~K & D & ~J
            if ( apd == null ) {
              apd = new AbstractRule.ActivateProcessDeactivateProcessor();
            }

            eventProcessors.put( eventType, apd );
            continue;
          }

          if ( keyDeactivationEventTypes.remove( eventType ) ) {
            // A & ~K & ~D & J
            if ( apdk == null ) {
              apdk = new ActivateProcessDeactivateKeyProcessor();
            }

            eventProcessors.put( eventType, apdk );
            continue;
          }

          // A & ~K & ~D & ~J
          if ( ap == null ) {
            ap = new AbstractRule.ActivateProcessProcessor();
          }

          eventProcessors.put( eventType, ap );
        }
        else {
          if ( keyActivationEventTypes.remove( eventType ) ) {
            if ( deactivationEventTypes.remove( eventType ) ) {
              if ( keyDeactivationEventTypes.remove( eventType ) ) {
                // ~A & K & D & J
                if ( kpde == null ) {
                  kpde = new ActivateKeyProcessDeactivateEitherProcessor();
                }

                eventProcessors.put( eventType, kpde );
                continue;
              }

              // ~A & K & D & ~J
              if ( kpd == null ) {
                kpd = new ActivateKeyProcessDeactivateProcessor();
              }

              eventProcessors.put( eventType, kpd );
              continue;
            }

            if ( keyDeactivationEventTypes.remove( eventType ) ) {
              // ~A & K & ~D & J
              if ( kpdk == null ) {
                kpdk = new ActivateKeyProcessDeactivateKeyProcessor();
              }

              eventProcessors.put( eventType, kpdk );
              continue;
            }

            // ~A & K & ~D & ~J
            if ( kp == null ) {
              kp = new ActivateKeyProcessProcessor();
            }

            eventProcessors.put( eventType, kp );
            continue;
          }

          if ( deactivationEventTypes.remove( eventType ) ) {
            if ( keyDeactivationEventTypes.remove( eventType ) ) {
              // ~A & ~K & D & J
              if ( pde == null ) {
                pde = new ProcessDeactivateEitherProcessor();
              }

              eventProcessors.put( eventType, pde );
              continue;
            }

            // ~A & ~K & D & ~J
            if ( pd == null ) {
              pd = new AbstractRule.ProcessDeactivateProcessor();
            }

            eventProcessors.put( eventType, pd );
            continue;
          }

          if ( keyDeactivationEventTypes.remove( eventType ) ) {
            // ~A & ~K & ~D & J
            if ( pdk == null ) {
              pdk = new ProcessDeactivateKeyProcessor();
            }

            eventProcessors.put( eventType, pdk );
            continue;
          }

          // ~A & ~K & ~D & ~J
          eventProcessors.put( eventType, this );
        }
      }

      // These activation types are not processed types, so their processors only change activation
      // state and return false.
      for ( final Iterator iter = activationEventTypes.iterator(); iter.hasNext(); ) {
        final String eventType = (String) iter.next();

        if ( keyActivationEventTypes.remove( eventType ) ) {
          if ( deactivationEventTypes.remove( eventType ) ) {
            if ( keyDeactivationEventTypes.remove( eventType ) ) {
              // A & K & D & J
              if ( ede == null ) {
                ede = new ActivateEitherDeactivateEitherProcessor();
              }

              eventProcessors.put( eventType, ede );
              continue;
            }

            // A & K & D & ~J
            if ( ed == null ) {
              ed = new ActivateEitherDeactivateProcessor();
            }

            eventProcessors.put( eventType, ed );
            continue;
          }

          if ( keyDeactivationEventTypes.remove( eventType ) ) {
            // A & K & ~D & J
            if ( edk == null ) {
              edk = new ActivateEitherDeactivateKeyProcessor();
            }

            eventProcessors.put( eventType, edk );
            continue;
          }

          // A & K & ~D & ~J
          if ( e == null ) {
            e = new ActivateEitherProcessor();
          }

          eventProcessors.put( eventType, e );
          continue;
        }

        if ( deactivationEventTypes.remove( eventType ) ) {
          if ( keyDeactivationEventTypes.remove( eventType ) ) {
            // A & ~K & D & J
            if ( ade == null ) {
              ade = new ActivateDeactivateEitherProcessor();
            }

            eventProcessors.put( eventType, ade );
            continue;
          }

          // A & ~K & D & ~J
          if ( ad == null ) {
            ad = new AbstractRule.ActivateDeactivateProcessor();
          }

          eventProcessors.put( eventType, ad );
          continue;
        }

        if ( keyDeactivationEventTypes.remove( eventType ) ) {
          // A & ~K & ~D & J
          if ( adk == null ) {
            adk = new ActivateDeactivateKeyProcessor();
          }

          eventProcessors.put( eventType, adk );
          continue;
        }

        // A & ~K & ~D & ~J
        if ( a == null ) {
          a = new AbstractRule.ActivateProcessor();
        }

        eventProcessors.put( eventType, a );
      }

      // What remains here are key activation types that are neither processed types nor manager
      // activation types.
      for ( final Iterator iter = keyActivationEventTypes.iterator(); iter.hasNext(); ) {
        final String eventType = (String) iter.next();

        if ( deactivationEventTypes.remove( eventType ) ) {
          if ( keyDeactivationEventTypes.remove( eventType ) ) {
            // K & D & J
            if ( kde == null ) {
              kde = new ActivateKeyDeactivateEitherProcessor();
            }

            eventProcessors.put( eventType, kde );
            continue;
          }

          // K & D & ~J
          if ( kd == null ) {
            kd = new ActivateKeyDeactivateProcessor();
          }

          eventProcessors.put( eventType, kd );
          continue;
        }

        if ( keyDeactivationEventTypes.remove( eventType ) ) {
          // K & ~D & J
          if ( kdk == null ) {
            kdk = new ActivateKeyDeactivateKeyProcessor();
          }

          eventProcessors.put( eventType, kdk );
          continue;
        }

        // Key activation alone.
        if ( k == null ) {
          k = new ActivateKeyProcessor();
        }

        eventProcessors.put( eventType, k );
      }

      // What remains here are deactivation types not handled by any earlier loop.
      for ( final Iterator iter = deactivationEventTypes.iterator(); iter.hasNext(); ) {
        final String eventType = (String) iter.next();

        if ( keyDeactivationEventTypes.remove( eventType ) ) {
          // D & J
          if ( de == null ) {
            de = new DeactivateEitherProcessor();
          }

          eventProcessors.put( eventType, de );
          continue;
        }

        if ( d == null ) {
          d = new AbstractRule.DeactivateProcessor();
        }

        eventProcessors.put( eventType, d );
      }

      // Only key deactivation types remain, and all of them share one processor.
      for ( final Iterator iter = keyDeactivationEventTypes.iterator(); iter.hasNext(); ) {
        final String eventType = (String) iter.next();

        if ( dk == null ) {
          dk = new DeactivateKeyProcessor();
        }

        eventProcessors.put( eventType, dk );
      }
    }

    if ( logger.isTraceable( TraceLevel.MIN ) ) {
      logger.exit( TraceLevel.MIN, CLASSNAME, "getEventTypedProcessors", Formatting.formatMap( eventProcessors ) );
    }

    return eventProcessors;
  }

  /**
   * Defines how a CloneManager obtains one part of the grouping key from an event.
   */
  public interface AttributeHandling extends Serializable {

    static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    /**
     * Returns the value this instance knows how to retrieve from the given event.
     *
     * @param logger The logger to trace with.
     * @param stack The library used to evaluate expressions.
     * @param event The current event.
     * @param expressions The rule's expressions.
     * @return The requested raw data.
     */
    public Object getAttribute( ILogger logger, IACTLibrary stack, IEvent event, RuleExpressions expressions ) throws Exception;

  }

  /**
   * Contains an attribute name, which must match the one found in the events forwarded to an
   * enclosing CloneManager.
   */
  public static final class AttributeName implements AttributeHandling {

    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";
    private static Class CLASS;
    private static final String CLASSNAME = ( CLASS = classForName( "com.ibm.correlation.rules.CloneManager$AttributeName" ) ).getName();

    // for persistence
    private static final long serialVersionUID = -5295666566557636882L;

    /**
     * The name is passed unchanged to event.getAttribute; nothing is checked when the handler is
     * built.
     */
    private final String attrName;

    public AttributeName( final String name ) {
      attrName = name;
    }

    /**
     * @see AttributeHandling
     */
    public Object getAttribute( final ILogger logger, final IACTLibrary stack, final IEvent event, final RuleExpressions expressions ) throws Exception {
      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.entry( TraceLevel.MAX, CLASSNAME, "getAttribute", attrName, TraceUtil.toID( event ) );
      }

      // let exceptions fall straight up to CloneManager
      final Object value = event.getAttribute( attrName );

      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.exit( TraceLevel.MAX, CLASSNAME, "getAttribute", TraceUtil.toID( value ) );
      }

      // A null result makes getUniqueKey apply the missing-attribute strategy.
      return value;
    }

    /**
     * String override.
     */
    public String toString() {
      return new StringBuffer( getClass().getName() ).append( "[attrName=\"" ).append( attrName ).append( "\"]" ).toString();
    }

  }

  /**
   * Contains an alias name and a map of event types to attribute names.  The value is read from
   * the attribute mapped to the event's type; if the type has no entry, no value is returned.
   */
  public static final class AttributeAlias implements AttributeHandling {

    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";
    private static Class CLASS;
    private static final String CLASSNAME = ( CLASS = classForName( "com.ibm.correlation.rules.CloneManager$AttributeAlias" ) ).getName();

    // for persistence
    private static final long serialVersionUID = -5272474057549733371L;

    private final String aliasName;
    /**
     * Maps an event type to the attribute name to read; it is filled by the constructor or by
     * addAttributeName.
     */
    private final HashMap attrNames;

    public AttributeAlias( final String name ) {
      aliasName = name;
      attrNames = new HashMap();
    }

    /**
     * The given map is stored itself, not copied, so later changes by the caller are seen by
     * getAttribute.
     */
    public AttributeAlias( final String aliasName, final HashMap attrNames ) {
      this.aliasName = aliasName;
      this.attrNames = attrNames;
    }

    String getAliasName() {
      return aliasName;
    }

    /**
     * Maps an event type to the attribute name to read for events of that type.
     *
     * @param type
     * @param name
     */
    public void addAttributeName( final String type, final String name ) {
      // A second name for the same type replaces the first.
      attrNames.put( type, name );
    }

    /**
     * Return the value that should be used from a given event in building its grouping key.
     *
     * @see AttributeHandling
     */
    public Object getAttribute( final ILogger logger, final IACTLibrary stack, final IEvent event, final RuleExpressions expressions ) throws Exception {
      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.entry( TraceLevel.MAX, CLASSNAME, "getAttribute", new Object[] { aliasName, attrNames, TraceUtil.toString( event ) } );
      }

      final String eventname = event.getType();

      // An event without a type cannot be looked up, so it fails with IllegalArgumentException,
      // which getUniqueKey wraps as an unexpected expression failure.
      if ( eventname == null ) {
        throw new IllegalArgumentException( Catalog.getMessage( "EVENTS_MUST_HAVE_TYPE" ) );
      }

      // Example: with the map {"Login" to "user"}, a Login event yields its "user" attribute,
      // while a Logout event has no entry and yields null, a missing key part.
      final String attrName = (String) attrNames.get( eventname );

      if ( attrName == null ) {
        // no attribute name for this event type
        logger.exit( TraceLevel.MAX, CLASSNAME, "getAttribute", null );
        return null;
      }

      // let exceptions fall straight up to CloneManager
      final Object value = event.getAttribute( attrName );

      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.exit( TraceLevel.MAX, CLASSNAME, "getAttribute", TraceUtil.toID( value ) );
      }

      return value;
    }

    /**
     * String override.
     */
    public String toString() {
      return new StringBuffer( getClass().getName() ).append( "[aliasName=\"" ).append( aliasName ).append( "\", attrNames=" ).append( Formatting.formatMap( attrNames ) ).append( "]" ).toString();
    }

  }

  /**
   * Contains the ID of a computed value expression.
   */
  public static final class ComputedValue implements AttributeHandling {

    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";
    private static Class CLASS;
    private static final String CLASSNAME = ( CLASS = classForName( "com.ibm.correlation.rules.CloneManager$ComputedValue" ) ).getName();

    // for persistence
    private static final long serialVersionUID = 8586181398104772072L;

    /**
     * The ID of the expression that is evaluated against the rule's expressions for each event.
     */
    private final int compValueID;

    public ComputedValue( final int id ) {
      compValueID = id;
    }

    /**
     * Return the value that should be used from a given event in building its grouping key.
     *
     * @see AttributeHandling
     */
    public Object getAttribute( final ILogger logger, final IACTLibrary stack, final IEvent event, final RuleExpressions expressions ) throws Exception {
      if ( logger.isTraceable( TraceLevel.MAX ) ) {
        logger.entry( TraceLevel.MAX, CLASSNAME, "getAttribute", TraceUtil.toString( event ) );
      }

      // exceptions will fall up to initiating method
      final Object obj = expressions.executeObjectExpression( compValueID, (ACTLibrary) stack, event );

      logger.exit( TraceLevel.MAX, CLASSNAME, "getAttribute", obj );
      return obj;
    }

    /**
     * String override.
     */
    public String toString() {
      return new StringBuffer( getClass().getName() ).append( "[computedValueID=" ).append( compValueID ).append( "]" ).toString();
    }

  }

  /**
   * Holds the most recently used clone together with its grouping key.
   */
  private static final class MRUBuffer {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    /**
     * The key is kept after a hit; only the clone reference is cleared.
     */
    private String key = "";
    private CloneableRule clone;

    MRUBuffer() {
    }

    /**
     * Stores a clone as the most recently used one, together with its grouping key.
     *
     * @param newKey
     *        the unique grouping key of the clone
     * @param newClone
     *        the clone itself
     */
    void putClone( final String newKey, final CloneableRule newClone ) {
      // There is only one slot, so storing a new pair drops the clone parked before.
      key = newKey;
      clone = newClone;
    }

    /**
     * Returns the stored clone and empties the buffer if its key equals the given one, otherwise
     * null.
     */
    CloneableRule getClone( final String uniqueKey ) {
      // Example: after putClone("|h1", c), getClone("|h1") returns c and empties the slot, so a
      // second getClone("|h1") returns null. getClone("|h2") returns null and leaves c in place.
      final CloneableRule hit = key.equals( uniqueKey ) ? clone : null;
      if ( hit != null ) {
        clone = null;
      }
      return hit;
    }

  }

  /**
   * Activation-only processor: runs the combined activation under the manager's lock and returns
   * false, since the event is not processed.
   */
  protected class ActivateEitherProcessor extends ActivateProcessor {

    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      // This is the same lock processEvent takes. Java monitors are reentrant, so the processors
      // that call processEvent inside the block do not block themselves.
      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Key activation only; it returns false because nothing is processed.
   */
  protected class ActivateKeyProcessor extends ActivateProcessor {

    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Deactivation runs last, so an event matching both kinds leaves its deactivation applied.
   */
  protected class ActivateEitherDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        deactivateEitherOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Either activation followed by key deactivation, with no processing; it returns false.
   */
  protected class ActivateEitherDeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        deactivateKeyOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Either activation followed by manager-wide deactivation, with no processing; it returns false.
   */
  protected class ActivateEitherDeactivateProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherDeactivateProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        deactivateOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Activation, processing and deactivation run under one lock. An activating event is processed
   * by the rule it just switched on, and a deactivating event is processed before the rule or key
   * is turned off.
   */
  protected class ActivateEitherProcessDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherProcessDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateEitherOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Same order as above, ending with key deactivation only.
   */
  protected class ActivateEitherProcessDeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherProcessDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateKeyOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Same order, ending with manager-wide deactivation only.
   */
  protected class ActivateEitherProcessDeactivateProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherProcessDeactivateProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Manager activation then either deactivation, with no processing; it returns false.
   */
  protected class ActivateDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateOnEvent( event );
        deactivateEitherOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Manager activation then key deactivation, with no processing; it returns false.
   */
  protected class ActivateDeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateOnEvent( event );
        deactivateKeyOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Key activation then either deactivation, with no processing; it returns false.
   */
  protected class ActivateKeyDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        deactivateEitherOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Key activation then key deactivation for the same event, with no processing; it returns false.
   */
  protected class ActivateKeyDeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        deactivateKeyOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Key activation then manager-wide deactivation, with no processing; it returns false.
   */
  protected class ActivateKeyDeactivateProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyDeactivateProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        deactivateOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Manager activation, processing, then either deactivation; it returns the processing result.
   */
  protected class ActivateProcessDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateProcessDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateEitherOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Manager activation, processing, then key deactivation; it returns the processing result.
   */
  protected class ActivateProcessDeactivateKeyProcessor extends ActivateProcessor {

    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateProcessDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateKeyOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Key activation before processing, so a newly armed key's clone receives the same event.
   */
  protected class ActivateKeyProcessDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyProcessDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateEitherOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Key activation, processing, then key deactivation of the same key.
   */
  protected class ActivateKeyProcessDeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyProcessDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateKeyOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Key activation, processing, then manager-wide deactivation.
   */
  protected class ActivateKeyProcessDeactivateProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyProcessDeactivateProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
        deactivateOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * Key activation then processing; a key armed by this event is processed at once.
   */
  protected class ActivateKeyProcessProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateKeyProcessProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateKeyOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
      }

      return processed;
    }

  }

  /**
   * Either activation then processing; it returns the processing result.
   */
  protected class ActivateEitherProcessProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ActivateEitherProcessProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        activateEitherOnEvent( event );
        processed = CloneManager.this.processEvent( event, state );
      }

      return processed;
    }

  }

  /**
   * The event is processed first, and only then may its key be excluded or its clone deactivated.
   */
  protected class ProcessDeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ProcessDeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        processed = CloneManager.this.processEvent( event, state );
        deactivateKeyOnEvent( event );
      }

      return processed;
    }

  }

  /**
   * The event is processed first, then manager-wide deactivation, or key deactivation if that
   * returns false.
   */
  protected class ProcessDeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected ProcessDeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      boolean processed;

      synchronized ( CloneManager.this ) {
        processed = CloneManager.this.processEvent( event, state );
        deactivateEitherOnEvent( event );
      }

      return processed;
    }


  }

  /**
   * Deactivation-only for keys; it returns false because nothing is processed.
   */
  protected class DeactivateKeyProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected DeactivateKeyProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        deactivateKeyOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Either deactivation only; it returns false.
   */
  protected class DeactivateEitherProcessor extends ActivateProcessor {
    private static final String COPYRIGHT = "\n\n(C) Copyright Acme Corp. 2006.\n\n";

    protected DeactivateEitherProcessor() {
      super();
    }

    public boolean processEvent( final IEvent event, final ExecutionData state ) throws EngineException {
      synchronized ( CloneManager.this ) {
        deactivateEitherOnEvent( event );
      }

      return false;
    }

  }

  /**
   * Loads a class by name.
   *
   * @param className
   * @return the loaded class
   */
  static Class classForName( final String className ) {
    // Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the static
    // field initializers of this class and its nested classes can call it.
    try {
      return Class.forName( className );
    }
    catch ( final ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
