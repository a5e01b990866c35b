package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Vector;

/**
 *Item is an expansion that creates a tree structure and
 *controls which rules get reached when an Item is reached. Item may have an optional repeat attribute
 *that  defines how many times the other rules have to be reached or a repeat property that
 *defines the probability that the rule repeats or not.
 *Item may also have an optional weight attribute, which is used to weigh the paths in the 
 *parse tree to chose the best one.
 */

public class Item extends RuleExpansion implements SRGSObjectCollection {

    /**
     * Both bounds start at 1, so a new item matches its children exactly once; outside the copy
     * constructor they change only through setRepeats and its checks.
     */
    private int _minRepeat = 1;
    private int _maxRepeat = 1;

    /**
     * Gets the mininum number of times this item should be repeated.
     * This integer value should be a non-negative value.
     * By default a value of 1 is used.
     *
     * @return the number of times this item should be repeated
     * @see #setRepeats
     */

    public int getMinRepeat () {
        return _minRepeat;
    }

    /**
     * Gets the maximum number of times this item should be repeated.
     * This integer value should be a non-negative value.
     * By default a value of 1 is used.
     * If the value is set to Item.INFINITE_REPEAT then there is no
     * limit on the number of times the item can be repeated.
     * The difference between min and max must not be less than 0.
     *
     * @return the number of times this item should be repeated
     * @see #setRepeats
     */

    public int getMaxRepeat () {
        return _maxRepeat;
    }

    /** The value for an item that can repeat any numnber of times. */

    public static final int INFINITE_REPEAT = Integer.MAX_VALUE;

    /**
     * Sets the mininum and maximum number of times this item should be repeated.
     * A minimum of zero makes the item optional. Set maxRepeat to
     * Item.INFINITE_REPEAT to create an unbounded loop; minRepeat cannot
     * be set to Item.INFINITE_REPEAT.
     *
     * @param minRepeat the minimum number of times this item is repeated.
     * @param maxRepeat the maximum number of times this item is repeated.
     * @throws IllegalArgumentException if a value is negative, if
     * maxRepeat is less than minRepeat or if minRepeat is Item.INFINITE_REPEAT
     */

    public void setRepeats (int minRepeat, int maxRepeat) throws IllegalArgumentException {
        if (minRepeat < 0 || maxRepeat < 0)
            throw new IllegalArgumentException ("Negative repeats are not allowed");
        if (maxRepeat < minRepeat)
            throw new IllegalArgumentException ("Minimum repeat should be less " +
                                                "than or equal to the maximum repeat");
        // Since max may not be below min, a min of INFINITE_REPEAT could only pair with an
        // infinite max; rejecting it keeps the lower bound finite. Repeat 0-0 passes every check.
        if (INFINITE_REPEAT == minRepeat)
            throw new IllegalArgumentException ("Minimum repeat cannot be set to Item.INFINITE_REPEAT");

        _minRepeat = minRepeat;
        _maxRepeat = maxRepeat;
    }

    /**
     * Returns true if this item has repeat="1".
     */

    public boolean isSingleRepeat () {
        return (getMinRepeat () == 1 && getMaxRepeat () == 1);
    }

    /**
     * Returns true if this item is a "simple item" with repeat="1"
     * and no weight different than the default.
     */

    public boolean isSimpleItem () {
        // Exact float comparison: only a weight of exactly 1.0 counts as the default.
        return (isSingleRepeat () && DEFAULT_WEIGHT == _weight);
    }

    /**
     * Returns "true" if this item is optional.
     */

    public boolean isOptional () {
        // Only 0-1 counts as optional; 0-INFINITE_REPEAT and 0-N with N above 1 return false, so
        // toString never prints those as [ ].
        return (getMinRepeat () == 0 && getMaxRepeat () == 1);
    }

    // repeating probability

    private float _repeatProb = Float.NaN;

    /**
     * Returns true if this item has an explicit repeat probability.
     */

    public boolean hasRepeatProbability () {
        // NaN marks "no probability"; NaN never equals itself, so isNaN is the only reliable test.
        return (! Float.isNaN (_repeatProb));
    }

    /**
     * Gets the repeating probability of this item.
     * The probability is a float value in the range 0.0 to 1.0.
     * If a value has not been set, Float.NaN is returned.
     * The method hasRepeatProbability() can be used to check whether
     * the value has been set to something in the valid range 0 to 1.0
     *
     * @return the probability that this item will repeat.
     */

    public float getRepeatProbability () {
        return _repeatProb;
    }

    /**
     * Sets the repeating probability for this item.
     * The probability is a float value in the range 0.0 to 1.0.
     *
     * @param probability the probability that this item will repeat.
     *
     * @throws IllegalArgumentException if probability < 0.0 || probability > 1.0
     * @see #getRepeatProbability
     */

    public void setRepeatProbability (float probability) throws IllegalArgumentException {
        // A NaN argument fails both comparisons, so it is stored and clears the probability, just
        // as setNoRepeatProbability does.
        if (probability < 0.0 || probability > 1.0)
            throw new IllegalArgumentException ("probability value should be in the range of 0.0 to 1.0");
        _repeatProb = probability;
    }

    /**
     * Sets the repeating probability for the item to an invalid value such
     * that is does not have a repeat probability. This is the value Float.NaN
     * (not a number), which is outside the valid range 0-1.0 for probabilities.
     */

    public void setNoRepeatProbability () {
        _repeatProb = Float.NaN;
    }

    // item weights

    private float _weight = 1.0f;

    /**
     * Gets the weight of this item.
     * The weight is a float value between 0 and infinity (typically 0-1.0).
     * By default a value of 1.0 is used.
     *
     * @return the weight to be given to this item.
     */

    public float getWeight () {
        return _weight;
    }

    public static final float DEFAULT_WEIGHT = 1.0f;

    /**
     * Sets the weight of this item.
     * The weight is a float value between 0 and infinity (typically 0-1.0).
     * By default a value of 1.0 is used.
     *
     * @param weight  the weight to be given to this item.
     * @throws IllegalArgumentException if (weight <= 0.0).
     *
     * @see #getWeight
     * @see #DEFAULT_WEIGHT
     */

    public void setWeight (float weight) throws IllegalArgumentException {
        if (weight <= 0.0f)
            throw new IllegalArgumentException ("Weights should be greater than 0.0");
        _weight = weight;
    }

    // rule expansions (children)

    private Vector _vRuleExpansions = new Vector ();

    /**
     * Returns the rule expansions contained within this Item.
     * <P> The sequence returned by this method is the sequence that had been set in the
     * most recent setRuleExpansions() call or by subsequent append() calls.
     * When there are no expansions, an array of size zero is returned.
     *
     * @return array of rule expansions contained within this Item.
     */

    public RuleExpansion[] getRuleExpansions () {
        // Each call returns a new array, so changing the array does not change the item; the
        // elements are the item's own expansion objects, not copies.
        RuleExpansion[] aOut = new RuleExpansion[_vRuleExpansions.size ()];
        _vRuleExpansions.copyInto (aOut);
        return aOut;
    }

    /**
     * Sets the rule expansions contained within this Item. If this method
     * is used, the previous RuleExpansions present in this item are removed.
     * This method does not verify or disallow rule expansions that cannot be
     * reached.
     *
     * @param aRuleExpansions array of rule expansions to be contained within Item
     * @throws NullPointerException if ruleExpansions is null
     */

    public void setRuleExpansions (RuleExpansion[] aRuleExpansions) {
        // A new Vector replaces the old one instead of clearing it, so an Enumeration obtained
        // earlier from getSRGSObjects keeps walking the previous children.
        _vRuleExpansions = new Vector (aRuleExpansions.length);
        for (int i = 0; i < aRuleExpansions.length; i++) {
            _vRuleExpansions.addElement (aRuleExpansions[i]);
        }
    }

    /**
     * Appends a given RuleExpansion to this item.
     *
     * @param ruleExpansion to appended to this item
     * @throws NullPointerException if ruleExpansion is null
     */

    public void append (RuleExpansion ruleExpansion) throws NullPointerException {
        if (ruleExpansion == null) throw new NullPointerException ("cannot append null RuleExpansion");
        _vRuleExpansions.addElement (ruleExpansion);
    }

    /**
     * Constructs an empty Item.
     *
     * @see #setRuleExpansions
     * @see #append
     */

    public Item () {
    }

    /**
     * Constructs an Item from a given array of rule expansions.
     * The single child rule expansion or the rule expansion sequence
     * can be set using setRuleExpansions() or append().
     *
     * @param aRuleExpansions An array of RuleExpansions, must not be null.
     * @see #setRuleExpansions
     * @see #append
     *
     */

    public Item (RuleExpansion[] aRuleExpansions) {
        setRuleExpansions (aRuleExpansions);
    }

    /**
     * Constructs an Item and assigns an ID to this item.
     * The single child rule expansion or the rule expansion sequence
     * can be set using setRuleExpansions () or append ().
     *
     * @param aRuleExpansions An array of RuleExpansions, must not be null
     * @param id an identifier string for the item
     * @see #setRuleExpansions
     * @see #append
     */

    public Item (RuleExpansion[] aRuleExpansions, String id) {
        super (id);
        setRuleExpansions (aRuleExpansions);
    }

    /**
     * Copy constructor.
     * This method uses the copy constructor for every member of the Item collection.
     *
     * @param other to copy from
     * @throws NullPointerException if other is null
     */

    public Item (Item other) {
        super (other);
        setRuleExpansions (RuleExpansion.arrayCopy (other.getRuleExpansions ()));
        // These fields are copied directly, skipping the setter checks, since other already holds
        // values that passed them.
        _minRepeat  = other._minRepeat;
        _maxRepeat  = other._maxRepeat;
        _repeatProb = other._repeatProb;
        _weight     = other._weight;
    }

    /**
     * {@inheritDoc}
     * This method uses the copy constructor of the class Item.
     *
     * @return copy of this item
     */

    public RuleExpansion copy () {
        return new Item (this);
    }

    /**
     * Returns a copy of a given item array using the copy constructors
     * of the items contained in that array.
     *
     * @param items items to be copied into a new array
     * @return a copy of the provided array
     */

    static Item[] arrayCopy (Item[] items) {
        Item[] newItems = new Item[items.length];
        for (int i = 0; i < items.length; i++) {
            // The cast relies on an Item's copy() returning an Item, which Item.copy does; a null
            // element throws NullPointerException.
            newItems[i] = (Item) items[i].copy ();
        }
        return newItems;
    }

    /**
     * Returns true if all the direct children of this item
     * are instances of the given aType.
     */

    boolean isAbsoluteItem (Class aType) {
        // An item with no children yields true.
        for (Enumeration e = _vRuleExpansions.elements (); e.hasMoreElements ();) {
            if (! aType.isInstance (e.nextElement ())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an Item tree that replaces repeat=&quot;min-max&quot;
     * with individual items:
     * <ul>
     * <li>Returns this if min==max and max is 0 or 1, if min==0 and max is
     *     infinite, or if min==0 and max==1 (optional)
     * <li>Otherwise a new item holding min copies of this item with
     *     repeat="1", followed by
     *   <ul>
     *   <li>if max is infinite, a copy with repeat="0-" (optional infinite loop)
     *   <li>otherwise, a chain of max-min nested optional copies
     *       (repeat="0-1")
     *   </ul>
     * </ul>
     */

    Item expand () {
        int min = getMinRepeat ();
        int max = getMaxRepeat ();
        if (min == max) {
            switch (max) {
            case 0:
                // Repeats 0-0 and 1-1 return this object itself rather than a copy, so callers
                // must not assume a new item.
                return this;
            case 1:
                return this;
            default:
                // repeat exactly 'max' times
                Item tmp = (Item) copy ();
                tmp.setRepeats (1, 1);
                Item res = new Item ();
                for (int i = 0; i < max; i++) {
                    res.append (tmp.copy ());
                } 
                return res;
            }
        } else {
            // Integer.MAX_VALUE is the same value as INFINITE_REPEAT.
            if (max == Integer.MAX_VALUE) {
                if (min == 0) {
                    // optional inifite loop: return the original
                    return this;
                } else {
                    // forced inifite loop: return 'min' times the item with
                    // an optional infinite loop
                    Item tmp = (Item) copy ();
                    // The copies taken in the loop keep repeat 1-1; tmp itself is appended last,
                    // after its repeat is changed to 0-INFINITE_REPEAT, so repeat="2-" becomes X X
                    // followed by X repeating 0 or more times.
                    tmp.setRepeats (1, 1);
                    Item res = new Item ();
                    for (int i = 0; i < min; i++) {
                        res.append (tmp.copy ());
                    } 
                    tmp.setRepeats (0, Integer.MAX_VALUE);
                    res.append (tmp);
                    return res;
                }
            } else {
                // we can exploit the properties of an optional item with
                // max repeat = 1: it is equivalent to
                // ( <rule> | <epsilon> ) so emitting a sequence of min
                // items and a chain of max-min nested optional items
                // covers every repeat count in the range
                if (min == 0 && max == 1) {
                    // no expansion
                    return this;
                } else {
                    // Example repeat="2-4": two 1-1 copies, then one optional copy holding one
                    // nested optional copy, i.e. X X [X [X]], which matches 2, 3 or 4 times.
                    // repeat="0-3" gives [X [X [X]]].
                    Item tmp = (Item) copy ();
                    tmp.setRepeats (1, 1);
                    Item res = new Item ();
                    for (int i = 0; i < min; i++) {
                        res.append (tmp.copy ());
                    } 
                    // top is a copy of the 1-1 item, so it already holds this item's children;
                    // each nested optional item is appended after them, making every level "X,
                    // then optionally the rest".
                    Item top = (Item) tmp.copy ();
                    top.setRepeats (0, 1);
                    res.append (top);
                    // Runs max-min-1 times because top already supplies the first optional level;
                    // for 2-3 the loop body never runs and the result is X X [X].
                    for (int i = min; i < (max - 1); i++) {
                        Item next = new Item ();
                        next.setRepeats (0, 1);
                        next.append (tmp.copy ());
                        top.append (next);
                        top = next;
                    }
                    return res;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */

    public int compareTo (RuleExpansion obj2) {
        // Throws ClassCastException when obj2 is not an Item.
        return compareTo ((Item) obj2);
    }

    /**
     * Compares this item to another.
     * In addition to the attributes inherited from RuleExpansion,
     * weights and repeat atributes (namely minimum repetitions, maximum repetitions,
     * and repetition probability) are compared, and if they agree the comparison
     * is performed recursively on the included rule expansions.
     *
     * @param obj2 The Item to compare
     * @return zero if the items are equal, otherwise a non-zero value
     */

    public int compareTo (Item obj2) {
        int eq = super.compareTo (obj2);
        if (0 != eq) return eq;

        // Items must also have the same min/max repeats and weight (both or neither have repeat-prob)

        if (getMinRepeat () == obj2.getMinRepeat () && getMaxRepeat () == obj2.getMaxRepeat () && getWeight () == obj2.getWeight ()) {
            // the logic is simpler if we demand equality of the repeat probability up-front
            if (hasRepeatProbability ()) {
                if (getRepeatProbability () != obj2.getRepeatProbability ()) return 1;
            } else {
                if (obj2.hasRepeatProbability ()) return 1;
            }

            // we've passed all other tests, so compare recursively
            RuleExpansion[] aRe1 = getRuleExpansions ();
            RuleExpansion[] aRe2 = obj2.getRuleExpansions ();
            // A difference in child count is returned before any child is compared; otherwise the
            // first non-zero child comparison decides.
            int dif = aRe1.length - aRe2.length;
            for (int i = 0; i < aRe1.length && 0 == dif; i++) {
                dif = aRe1[i].compareTo (aRe2[i]);
            }

            return dif;
        } else {
            // Every mismatch in repeats, weight or probability returns 1 whichever side is larger,
            // so only zero versus non-zero is meaningful; floats are compared exactly.
            return 1; // in fact they're same-type but different
        }
    }

    /**
     * {@inheritDoc}
     */

    public String toString () {
        StringBuffer s = new StringBuffer ();
        boolean started = false;
        for (Enumeration e = _vRuleExpansions.elements (); e.hasMoreElements ();) {
            if (started) {
                s.append (' ');
            }
            s.append (((RuleExpansion) e.nextElement ()).toString ());
            started = true;
        }

        String repeat = "";

        boolean grouped = false;
        // An optional item without a probability prints as [ ... ] with no repeat suffix; with a
        // probability it falls through and prints as " <0-1 /p/>".
        if (isOptional () && ! hasRepeatProbability ()) {
            s.insert (0, "[");
            s.append ("]");
            grouped = true;
        } else {
            if (_vRuleExpansions.size () > 1) {
                s.insert (0, "(");
                s.append (")");
                grouped = true;
            }

            if (! isSingleRepeat ()) {
                // emit minMax: <N><min>-<max><P>
                if (_minRepeat == _maxRepeat) {
                    repeat = repeat.concat (" <" + _maxRepeat);
                } else {
                    repeat = repeat.concat (" <" + _minRepeat + "-");
                    if (_maxRepeat != Integer.MAX_VALUE) {
                        repeat = repeat.concat ("" + _maxRepeat);
                    }
                    // emit repeat probability
                    if (hasRepeatProbability ()) {
                        repeat = repeat.concat (" /" + getRepeatProbability () + "/");
                    }
                }
                repeat = repeat.concat (">");
            }
            s.append (repeat);
        }

        // emit weight <W><weight><P>
        if (1.0f != _weight) {
            if (! grouped && (_vRuleExpansions.size () > 1)) {
                s.insert (0, "(");
                s.append (")");
            }
            // A weight of 0.5 adds the prefix "/0.5/ " in front of the item.
            s.insert (0, "/" + _weight + "/ ");
        }

        String reString = reString ();
        // lame, no regexp
        if (null != reString && reString.length () > 0) {
            // When reString is non-empty the whole item is parenthesized and reString follows the
            // closing parenthesis.
            s.insert (0, "(");
            s.append (")");
        }

        return s.toString () + reString;
    }


    /**
     * Outputs the object as a XML element to a String Vector.
     */

    public Vector print () {
        Vector vElement = new Vector ();

        String s = "<item";

        // repeat
        if (! isSingleRepeat ()) {
            s  = s.concat (" repeat=\"");
            String item = "";
            // The repeat attribute is "3" for a fixed count, "2-5" for a range and "2-" when
            // unbounded; repeat 1-1 writes no attribute.
            if (_minRepeat == _maxRepeat) {
                item = item.concat ("" + _maxRepeat);
            } else {
                item = item.concat ("" + _minRepeat + "-");
                if (_maxRepeat != Integer.MAX_VALUE) item = item.concat ("" + _maxRepeat);
            }
            s  = s.concat (item + "\"");
        }

        // repeat-prob
        if (hasRepeatProbability ()) {
            s = s.concat (" repeat-prob=\"" + getRepeatProbability () + "\"");
        }

        // weight attribute
        if (getWeight () != 1.0f) {
            s = s.concat (" weight=\"" + getWeight () + "\"");
        }

        // xml:lang attribute
        if (getLangId () != null) {
            s = s.concat (" xml:lang=\"" + getLangId () + "\"");
        }

        // tag attribute
        if (getSILiteral () != null) {
            s = s.concat (" tag=" + getQuotedSILiteral ());
        }

        vElement.addElement (s.concat (">"));

        // Rule Expansions
        Vector vExp = printRuleExpansions ();
        // Child lines are indented one level inside the item element.
        Grammar.addIndents (vExp, Grammar.getIndentValue ());
        vElement.addAll (vExp);

        vElement.addElement ("</item>");

        return vElement;
    }

    /**
     * Outputs the contained RuleExpansions to a String Vector.
     */

    public Vector printRuleExpansions () {
        Vector vBody = new Vector ();
        for (Enumeration e = _vRuleExpansions.elements (); e.hasMoreElements ();) {
            RuleExpansion theRule = (RuleExpansion) e.nextElement ();
            vBody.addAll (theRule.print ());
        }

        return vBody;
    }

    // SRGSObjectCollection iface
    
    /** {@inheritDoc} */

    public int size () {
        return _vRuleExpansions.size ();
    }
    
    /** {@inheritDoc} */

    public SRGSObject[] getSRGSObjectsArray () {
        return getRuleExpansions ();
    }

    /** {@inheritDoc} */

    public Enumeration getSRGSObjects () {
        return _vRuleExpansions.elements ();
    }
}
