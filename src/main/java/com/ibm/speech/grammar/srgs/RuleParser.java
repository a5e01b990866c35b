package com.ibm.speech.grammar.srgs;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;

/**
 * Rule Parser that verifies that a given sequence of words is compatible with a
 * given rule. This implementation allows a certain degree of backtracking.
 */
public class RuleParser
{
	/**
	 * Tracing is on when this property is present, whatever its value. It is read once at class
	 * load, so later changes to the property have no effect.
	 */
	static boolean _dbgParse = false;

	static
	{
		_dbgParse = System.getProperty("com.ibm.speech.grammar.srgs.RuleParser.debug")!=null;
	}

	private String[] _tokens;
	private boolean _ignoreCase = true;
	private LogicalParseStructure _lps;
	private RuleResolver _resolver;

	/**
	 * Rule Parser constructor.
	 * 
	 * 
	 * @param tokens array of tokens, in order, to be parsed.
	 */
	public RuleParser(String[] tokens)
	{
		// The array is stored as given, not copied, so later changes by the caller affect later
		// parses.
		_tokens = tokens;
	}

	/**
	 * Indicate whether token parsing should be case insensitive. Defaults is
	 * true.
	 * 
	 * 
	 * @param b true or false
	 */
	public void ignoreCase(boolean b)
	{
		_ignoreCase = b;
	}

	/**
	 * Returns whether tokens will be parsed in a case insensitive manner.
	 * 
	 * 
	 * @return true if parsing ignores case, false otherwise.
	 */
	public boolean isIgnoreCase()
	{
		return _ignoreCase;
	}

	/**
	 * The method to parse tokens given in the constructor against the grammar
	 * rules, and build a LogicalParseStructure that represents the successful
	 * parse. If this method returns null, parsing failed.
	 * 
	 * 
	 * @param g Grammar to parse against.
	 * @param rule rule name to parse against. If no rule is specified (i.e.,
	 * null), then all top rules in the grammar are attempted in the order they
	 * are traversed by the Grammar object`s listRules(true) method
	 * @param resolver optional resolver for finding rule refs
	 * 
	 * @return LogicalParseStructure built to represent the result of the parse.
	 * If null is returned, the parse failed.
	 */
	public LogicalParseStructure parse(Grammar g, String rule, RuleResolver resolver)
	{
		// parse "rule"
		if (null != rule)
		{
			return parseInternal(g, rule, resolver);
		}

		// parse top rules
		LogicalParseStructure lps = null;
		// Top rules are tried in listed order, and the first one that parses wins.
		String[] rules = g.listRules(true);
		// One resolver is created here and shared by every top-rule attempt.
		if (null == resolver)
			resolver = new RuleResolver();
		for (int i = 0; i < rules.length && null == lps; i++)
			lps = parseInternal(g, rules[i], resolver);
		return lps;
	}

	// PRIVATE ////////////////////////////////////////////////////////////////

	LogicalParseStructure parseInternal(Grammar g, String rule, RuleResolver resolver)
	{
		dbg("Started parsing $" + rule + " ...");
		RuleExpansion root = g.getRuleExpansion(rule);
		if (null == root)
			return null;
		if (null == resolver)
			_resolver = new RuleResolver();
		else
			_resolver = resolver;
		// Each attempt gets a fresh structure, so a failed attempt leaves nothing behind in the
		// result.
		_lps = new LogicalParseStructure();
		// Expansions are appended only after everything that follows them has parsed, so the
		// structure fills from the end of the input backwards. The rule reference and SI tags are
		// pushed after that.
		boolean result = (new ruleParser()).parse(g, 0, null, rule, root);
		if (result)
		{
			// add RULEREF at top
			pushRule(new RuleRef(rule));
			// add si_ rules
			Tag[] siTags = g.getSITags();
			// SI tags are pushed last to first, so siTags[0] is the last one pushed.
			for (int i = siTags.length - 1; i >= 0; i--)
				pushRule(siTags[i]);
		}
		dbg("... Finished parsing " + (result ? "successfully" : "failed") + ".");
		return result ? _lps : null;
	}

	/**
	 * Parses the given node and the nodes that follow it, starting at the token
	 * index. Succeeds on the end of the chain only if all tokens were consumed.
	 */
	boolean parseNext(Node next, Grammar g, int index)
	{
		dbgParse("Parse Next : " + next);
		if (null == next)
		{
			if (index >= _tokens.length)
			{
				dbgParse("Successful Parsing");
				return true;
			}
			return false;
		}
		RuleExpansion rule = next.rule;
		if (null == rule)
			return parseNext(null, g, index);
		ruleExpansionParser rep = createRuleExpansionParser(rule);
		// The node's own parent receives the append, not the caller of this method.
		return rep.parse(g, index, next.next, next.parent);
	}

	/**
	 * Keeps track of rule expansions parsing.
	 */
	private class Node
	{
		RuleExpansion rule;
		parent parent;
		Node next;

		/**
		 * Node constructor.
		 * 
		 */
		Node(RuleExpansion rule, parent parent, Node next)
		{
			super();
			this.rule = rule;
			this.parent = parent;
			this.next = next;
		}

		/**
		 * Method toString.
		 */
		public String toString()
		{
			String type = "";
			if (null != rule)
			{
				String s = rule.getClass().getName();
				int i = s.lastIndexOf('.');
				if (i > 0)
					s = s.substring(i + 1);
				type = "." + s;
			}
			return "Node" + type + toNodeString();
		}

		private String toNodeString()
		{
			// Printing stops at the first node that has no rule.
			String s = "[" + rule + "]";
			if (null != rule && null != next)
				s = s.concat(next.toNodeString());
			return s;
		}
	}

	// Parsing
	/**
	 * Parent interface for objects that go thru rule parsing and can accept
	 * appends of child SRGSObjects.
	 */
	interface parent
	{
		/**
		 * Method append.
		 * 
		 */
		void append(RuleExpansion rule);
	}

	/**
	 * Parent of RuleExpansionParsers.
	 */
	class ruleParser implements parent
	{
		/**
		 * Parses the given rule expansion starting at the token index.
		 */
		boolean parse(Grammar g, int index, Node next, String rule, RuleExpansion exp)
		{
			ruleExpansionParser rep = createRuleExpansionParser(exp);
			return rep.parse(g, index, next, this);
		}

		// parent
		/**
		 * Method append.
		 * 
		 */
		public void append(RuleExpansion rule)
		{
			pushRule(rule);
		}
	}

	// Parsing
	/**
	 * Parsing interface.
	 */
	interface child
	{
		/**
		 * Method parse.
		 */
		boolean parse(Grammar g, int index, Node next, parent parent);
	}

	/**
	 * Create the appropriate RuleExpansionParser for the RuleExpansion.
	 */
	ruleExpansionParser createRuleExpansionParser(RuleExpansion re)
	{
		// Check order matters: SpecialRuleRef is a RuleRef, and Counter is an Item.
		dbgParse("createRuleExpansionParser (" + re.getClass().getName() + ") : " + re);
		if (re instanceof Token)
			return new tokenParser((Token) re);
		if (re instanceof Tag)
			return new tagParser((Tag) re);
		if (re instanceof RuleRef)
			return new ruleRefParser((RuleRef) re);
		if (re instanceof OneOf)
			return new oneOfParser((OneOf) re);
		if (re instanceof Item)
			return createItemParser((Item) re);
		return new ruleExpansionParser(re);
	}

	class ruleExpansionParser implements child
	{
		RuleExpansion original;

		/**
		 * ruleExpansionParser constructor.
		 * 
		 */
		ruleExpansionParser(RuleExpansion original)
		{
			super();
			this.original = original;
		}

		/**
		 * Method parse.
		 */
		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			// The base parser always fails, so expansion types not listed above never match.
			return false;
		}
	}

	class tokenParser extends ruleExpansionParser
	{
		/**
		 * tokenParser constructor.
		 * 
		 */
		tokenParser(Token t)
		{
			super(t);
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			// Running past the last token is a mismatch, not an error.
			if (index < _tokens.length)
			{
				String value = ((Token) original).getText();
				if (_ignoreCase ? _tokens[index].equalsIgnoreCase(value) : _tokens[index].equals(value))
				{
					// match don't change anything
					dbgParse("Matched @ " + index + " : " + value);
					dbgParse("Continuing to : " + next);
					// The token is appended only if the rest parses. On failure nothing was
					// pushed, so backtracking needs no undo.
					if (parseNext(next, g, index + 1))
					{
						parent.append(original);
						return true;
					}
					// else stack unchanged
				} else
				{
					dbgParse("Mismatch [" + index + "] '" + _tokens[index] + "' : " + value);
				}
			}
			return false;
		}
	}

	/**
	 * Special handling for Tags as we ignore them in the parsed string.
	 */
	class tagParser extends ruleExpansionParser
	{
		/**
		 * tagParser constructor.
		 * 
		 */
		tagParser(Tag tag)
		{
			super(tag);
		}

		/**
		 * Method parse.
		 */
		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			// a tag consumes no tokens
			if (parseNext(next, g, index))
			{
				parent.append(original);
				return true;
			}
			return false;
		}
	}

	class ruleRefParser extends ruleExpansionParser
	{
		/**
		 * ruleRefParser constructor.
		 * 
		 */
		ruleRefParser(RuleRef rr)
		{
			super(rr);
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			RuleRef ruleRef = (RuleRef) original;
			if (ruleRef instanceof SpecialRuleRef)
			{
				dbgParse("SpecialRuleRef : " + ruleRef);
				// VOID
				if (ruleRef == SpecialRuleRef.VOID)
				{
					dbgParse("Encountered " + SpecialRuleRef.VOID + " failing.");
					return false;
				}
				// NULL or GARBAGE are something we can't parse let's be nice
				// and assume it parses
				else if (parseNext(next, g, index))
				{
					parent.append(original);
					return true;
				}
			} else
			{
				dbgParse("RuleRef : " + ruleRef);
				// A null grammar here means the rule was not found. The parse fails rather than
				// throwing.
				Grammar grammar = _resolver.resolveGrammar(g, ruleRef);
				if (null != grammar)
				{
					RuleExpansion rule = _resolver.resolveRule(grammar, ruleRef);
					dbgParse("Resolved : " + ruleRef + " to : " + rule);
					if (null != rule)
					{
						ruleParser rp = new ruleParser();
						// The referenced rule continues into this reference's own continuation.
						// Its contents are pushed first, and the reference after them.
						if (rp.parse(grammar, index, next, ruleRef.getName(), rule))
						{
							parent.append(ruleRef);
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Base class for all rule expansions that contain other rule expansions.
	 */
	class ruleExpansionParserParent extends ruleExpansionParser implements parent
	{
		/**
		 * ruleExpansionParserParent constructor.
		 * 
		 */
		ruleExpansionParserParent(RuleExpansion original)
		{
			super(original);
		}

		/**
		 * Method append.
		 * 
		 */
		public void append(RuleExpansion rule)
		{
			// all these 'containers' need to get push'd onto the stack
			pushRule(rule);
		}
	}

	class oneOfParser extends ruleExpansionParserParent
	{
		/**
		 * Set by append to the last Item appended by the matching alternative.
		 */
		Item item;

		/**
		 * oneOfParser constructor.
		 * 
		 */
		oneOfParser(OneOf one)
		{
			super(one);
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			OneOf one = (OneOf) original;
			int i = 0;
			// Alternatives are tried in order. The first one whose continuation succeeds ends the
			// loop.
			for (Enumeration e = one.getSRGSObjects(); e.hasMoreElements(); i++)
			{
				Item item = (Item) e.nextElement();
				dbgParse("OneOf[" + i + "] : " + item);
				itemParser ip = createItemParser(item);
				if (ip.parse(g, index, next, this))
				{
					// The result is a copy of the OneOf that holds only the matched alternative.
					one = (OneOf) this.original.copy();
					one.setItems(new Item[] { this.item });
					parent.append(one);
					return true;
				}
			}
			return false;
		}

		/**
		 * Method append.
		 * 
		 */
		public void append(RuleExpansion rule)
		{
			if (null != item)
				dbgParse("OneOf : Replacing " + item + " with " + rule);
			if (rule instanceof Item)
				this.item = (Item) rule;
			// The Item is also pushed onto the structure, not only remembered.
			super.append(rule);
		}
	}

	itemParser createItemParser(Item item)
	{
		dbgParse("createItemParser : " + item);
		// Counter is tested first. Optional items are tested before single repeats.
		if (item instanceof Counter)
			return new counterParser((Counter) item);
		if (item.isOptional())
			return new optionalItemParser(item);
		if (item.isSingleRepeat())
			return new itemParser(item);
		return new repeatedItemParser(item);
	}

	class itemParser extends ruleExpansionParserParent
	{
		/**
		 * Children append in reverse order, because appends run after their continuation. Popping
		 * therefore restores document order: for "a b c" the stack holds c, b, a.
		 */
		Stack sRuleExpansions;

		/**
		 * itemParser constructor.
		 */
		itemParser(Item item)
		{
			super(item);
			sRuleExpansions = new Stack();
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			Item item = (Item) original;
			dbgParse("Sequence : " + item);
			RuleExpansion[] res = item.getRuleExpansions();
			// An empty item consumes nothing and passes straight to the continuation.
			if (res.length == 0)
				return parseNext(next, g, index);
			// setup as contiguous blocks of nodes
			for (int i = res.length - 1; i > 0; i--)
				next = new Node(res[i], this, next);
			dbgParse("Sequence[0]: " + res[0]);
			dbgParse("       Next: " + next);
			ruleExpansionParser rep = createRuleExpansionParser(res[0]);
			if (rep.parse(g, index, next, this))
			{
				// The rebuilt item keeps only the SI literal of the original, not its repeat
				// settings.
				Item newItem = new Item();
				newItem.setSILiteral(item.getSILiteral());
				RuleExpansion re;
				while (!sRuleExpansions.empty())
				{
					try
					{
						re = (RuleExpansion) sRuleExpansions.pop();
						newItem.append(re);
					} catch (EmptyStackException ex)
					{
						break;
					}
				}
				parent.append(newItem);
				return true;
			}
			return false;
		}

		public void append(RuleExpansion re)
		{
			// press this expansion into service
			sRuleExpansions.push(re);
			super.append(re);
		}
	}

	class optionalItemParser extends itemParser
	{
		/**
		 * optionalItemParser constructor.
		 */
		optionalItemParser(Item item)
		{
			super(item);
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			Item item = (Item) original;
			dbgParse("Optional : " + item);
			// if the next node (the ones that follow the optional item) 
			// parses then we know the optional item vanishes...
			boolean parsed = parseNext(next, g, index);
			if (!parsed)
			{
				//if the next node fails, try to match the optional one
				parsed = super.parse(g, index, next, parent);
			}
			return parsed;
		}
	}

	// handles item repeats >1
	class repeatedItemParser extends itemParser
	{
		/**
		 * repeatedItemParser constructor.
		 */
		repeatedItemParser(Item item)
		{
			super(item);
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			Item item = (Item) original;
			dbgParse("Repeat : " + item);
			// The min single copies are placed ahead of a counter node. The counter then adds one
			// copy at a time up to the maximum. Example: repeat 2-3 over "x x x" needs two
			// singles, and the counter goes from 2 to 3.
			int min = item.getMinRepeat();

			// copy of item with repeat of 1
			Item single = (Item) item.copy();
			single.setRepeats(1, 1);
			for (int i = 0; i < min; i++)
			{
				//pretend just to parse the next single item.
				//For example, if the item is repeated 3 times, 
				// we just add 3 single items to the rule expansion 
				// so that the parse will start
				// with one of them and thus ensuring that we have at least 
				// min`s. But we do  this by adding it to the next set of rule expansions
				//and hence allow super to be back tracked 
				next = new Node(single, this, next);
			}

			// make/add counter.
			Counter counter = new Counter(item);
			next =  new Node(counter, this, next);
			
			boolean parsed = parseNext(next, g, index);
			if (parsed)
			{
				// add item to the tip of the stack
				Item newItem;
				// The top single is reused with its repeats set to the total matched. Example:
				// three appended, pop one, 2 remain, so repeats 3-3.
				if (!sRuleExpansions.empty())
				{
					newItem = (Item) sRuleExpansions.pop();
					newItem.setRepeats(sRuleExpansions.size() + 1, sRuleExpansions.size() + 1);
				} else
				{
					// Reached when min is 0 and no repetition matched.
					newItem = new Item();
					newItem.setSILiteral(item.getSILiteral());
				}
				parent.append(newItem);
			}
			return parsed;
		}

		/**
		 * Does not call super, so individual repetitions are not pushed onto the structure. Only
		 * the combined item reaches the parent.
		 */
		public void append(RuleExpansion re)
		{
			sRuleExpansions.push(re);
			dbgParse("Repeat Append : " + re);
		}
	}

	// handles item repeats >1
	static class Counter extends Item
	{
		int count;

		/**
		 * Counter constructor.
		 * 
		 */
		Counter(Item item)
		{
			super(item);
			// The count starts at min, matching the singles already queued.
			count = item.getMinRepeat();
		}

		public String toString()
		{
			return super.toString() + "[" + count + "]";
		}
	}

	// handles item repeats >1
	class counterParser extends itemParser
	{
		/**
		 * counterParser constructor.
		 */
		counterParser(Counter item)
		{
			super(item);
		}

		public boolean parse(Grammar g, int index, Node next, parent parent)
		{
			Counter counter = (Counter) original;
			dbgParse("Counter : " + counter);
			// if next node parse then we needed to repeat the SingleItem
			// the correct # of times.
			boolean parsed = parseNext(next, g, index);
			if (parsed)
				return parsed;

			// adjust counter
			if (counter.count == counter.getMaxRepeat())
			{
				// no repeats left
				dbgParse("Counter : reached maximum : " + counter.count + " of " + counter);
				return false;
			}
			// The counter is shared by every node in the chain, so it is mutated in place and
			// restored below on failure.
			++counter.count;
			// copy of item repeat that is only 1
			Item singleItem = (Item) counter.copy();
			singleItem.setRepeats(1, 1);

			// insert/repeat the item and counter
			Node nextCounter = new Node(counter, parent, next);
			next = new Node(singleItem, parent, nextCounter);
			parsed = parseNext(next, g, index);
			if (!parsed)
				--counter.count; // backtracking: undo this repetition
			return parsed;
		}
	}

	void pushRule(RuleExpansion re)
	{
		_lps.push(re);
	}

	RuleExpansion popRule()
	{
		return _lps.pop();
	}

	static void dbg(String msg)
	{
		dbg(".RuleParser", msg);
	}

	static void dbg(String name, String msg)
	{
		SRGSObject.dbg(name, msg);
	}

	/**
	 * Output needs this flag and the SRGSObject debug flag, since dbg checks both.
	 */
	static void dbgParse(String msg)
	{
		if (_dbgParse)
			dbg(msg);
	}

	static void dbgParse(String name, String msg)
	{
		if (_dbgParse)
			dbg(name, msg);
	}
}
