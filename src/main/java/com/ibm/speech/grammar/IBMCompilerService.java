package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.StringPoolException;
import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarCollection;
import com.ibm.speech.grammar.srgs.GrammarException;
import com.ibm.speech.grammar.srgs.GrammarParseException;
import com.ibm.speech.grammar.srgs.GrammarParser;
import com.ibm.speech.grammar.srgs.GrammarParserFactory;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.JSGFGrammarParser;
import com.ibm.speech.grammar.srgs.MetaData;
import com.ibm.speech.grammar.srgs.RuleDef;
import com.ibm.speech.grammar.srgs.RuleWalker;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import com.ibm.speech.grammar.srgs.URIRuleResolver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The IBMCompilerService class is an implementation of the CompilerService
 * interface that compiles the SRGS or JSGF grammar into the corresponding FSG
 * format. The compiler supports the use of "builtin" grammars as the references
 * from the SRGS or JSGF grammar. The "builtin" grammars are bundled with
 * the compiler implementation that is specific to this compiler. The loadGrammar
 * method always loads the grammar and the compileRule method will compile the
 * specified rule name into the FSG data.
 */
public class IBMCompilerService implements CompilerService
{

	/**
	 * Instantiates a new <code>IBMCompilerService</code>.
	 */
	IBMCompilerService()
	{
		this(null);
	}

	/**
	 * Instantiates a new <code>IBMCompilerService</code> to specify the locale.
	 * 
	 * @param locale
	 *            for the specified compiler service
	 */
	IBMCompilerService(Locale locale)
	{

		if (null == locale)
			_locale = Locale.getDefault();
		else
			_locale = locale;
		_gi = null;
		_config = new IBMCompilerConfig();

		// The index numbers instances from 1 in creation order and appears only in debug messages.
		_count++;
		_index = _count;
		dbg("Compiler instance " + _index + " created.");
	}

	/**
	 * Returns the spec version implemented by this compiler.
	 * 
	 * @return compiler specification version
	 */
	public String getVersion()
	{
		return _version;
	}

	/**
	 * Returns the build version implemented by this compiler
	 * 
	 * @return internal compiler version
	 */
	public String getBuildVersion()
	{
		return Version.version; // compiler build number
	}

	/**
	 * Sets the compiler service attribute to the specific value.
	 * 
	 * @param name
	 *            Name of the property to set.
	 * @param value
	 *            The property value
	 * 
	 * @throws NullPointerException
	 *             if the name parameter is null
	 */
	public void setProperty(String name, String value) throws NullPointerException, IllegalArgumentException
	{

		// The name is checked here so a null name fails before reaching the configuration.
		if (null == name)
			throw new NullPointerException("Compiler's property name cannot be null");

		_config.set(name, value);
	}

	/**
	 * Gets the current property setting of a property in the compiler service.
	 * 
	 * @param name
	 *            name the name of the property to query
	 */
	public String getProperty(String name)
	{

		return _config.getString(name);
	}

	/**
	 * Enumerates property names known to the compiler.
	 * 
	 * @return enumeration of compiler property names
	 */
	public Enumeration enumProperties()
	{
		return _config.enumerate();
	}

	/**
	 * Loads the grammar document designated by grammarURI into the compiler
	 * assuming the document is for the grammar media determined by checking the
	 * optional <document-type-definition> in the document header and the root
	 * element name: <grammar>, <jsgf> or <bnf>.
	 * 
	 * The compiler loads all grammar documents that are imported and referred
	 * to before it completes. If errors are found, an exception is thrown.
	 * 
	 * @param grammarURI
	 *            Grammar URI identifying the document containing the grammar to
	 *            load.
	 * @param gda
	 *            object for resolving the grammar documents. If null, no
	 *            document can be fetched.
	 * 
	 * @return the rule names forming the grammar interface stated in the root
	 *         attribute of the <grammar> element or the root rule if the root
	 *         attribute is not specified.
	 * 
	 * @throws CompilerServiceException
	 *             if any of the following occurs: <UL>
	 *             <LI>IO error to read the document</LI>
	 *             <LI>Error in the grammar data parsed</LI></UL>
	 * 
	 * @see CompilerService.GrammarDocumentService
	 */
	public String[] loadGrammar(String grammarURI, GrammarDocumentService gda) throws CompilerServiceException
	{
		// The cast selects the Reader form of readInternal; a null Reader means the document is
		// fetched through gda.
		return readInternal(grammarURI, (Reader) null, null, gda);
	}

	/**
	 * Loads the grammar document designated by grammarURI and the mediaType for
	 * the document that is of media type specified.
	 * 
	 * The compiler loads all grammar documents that are imported and referred
	 * to before it completes. If errors are found, an exception is thrown.
	 * 
	 * @param grammarURI
	 *            Grammar URI identifying the document containing the grammar to
	 *            load.
	 * @param mediaType
	 *            specifying the grammar media type. It cannot be null.
	 * @param gda
	 *            object for resolving the grammar documents. If null, no
	 *            document can be fetched.
	 * 
	 * @return the rule names forming the grammar interface stated in the root
	 *         attribute of the <grammar> element or the root rule if the root
	 *         attribute is not specified.
	 * 
	 * @throws CompilerServiceException
	 *             if any of the following occurs: <UL>
	 *             <LI>IO error to read the document</LI>
	 *             <LI>Error in the grammar data parsed</LI></UL>
	 * 
	 * @see CompilerService.GrammarDocumentService
	 */
	public String[] loadGrammar(String grammarURI, String mediaType, GrammarDocumentService gda)
			throws CompilerServiceException
	{
		// The null Reader makes parseGrammar fetch grammarURI through gda.
		return loadGrammar(grammarURI, (Reader) null, mediaType, gda);
	}

	/**
	 * Loads the grammar strings specified by grammarText and assume the strings
	 * represented by grammar forms a grammar document that is found locally.
	 * The media of the grammar document is determined by the optional
	 * comment that start with #GRAMMAR (in JSGF) and by the
	 * document header information: <document-type-definition> as well as the
	 * root element <grammar> (SRGS-XML), <jsgf> (JSGF), and <bnf> (SRGS-ABNF).
	 * The grammarURI is assumed for relative references when resolving the
	 * imported or referred grammars.
	 * 
	 * The compiler loads all grammar documents that are imported and referred
	 * to before it completes. If errors are found, an exception is thrown.
	 * 
	 * @param grammarURI
	 *            Grammar URI identifying a grammar document
	 * @param grammarText
	 *            Grammar strings collected from a grammar document
	 * @param gda
	 *            object for resolving the grammar documents. If null, no
	 *            document can be fetched.
	 * 
	 * @return the rule names forming the grammar interface stated in the root
	 *         attribute of the <grammar> element or the root rule if the root
	 *         attribute is not specified.
	 * 
	 * @throws CompilerServiceException
	 *             if any of the following occurs: <UL>
	 *             <LI>IO error to read the document</LI>
	 *             <LI>Error in the grammar data parsed</LI></UL>
	 * 
	 * @see CompilerService.GrammarDocumentService
	 */
	public String[] loadGrammar(String grammarURI, Reader grammarText, GrammarDocumentService gda)
			throws CompilerServiceException
	{
		return readInternal(grammarURI, grammarText, null, gda);
	}

	/**
	 * Loads the grammar strings specified by grammarText and assume the strings
	 * represented by grammar forms a grammar document that is found locally.
	 * The media of the grammar document is specified as the mediaType. The
	 * grammarURI is assumed for relative references when resolving the imported
	 * or referred grammars.
	 * 
	 * The compiler loads all grammar documents that are imported and referred
	 * to before it completes. If errors are found, an exception is thrown.
	 * 
	 * @param grammarURI
	 *            Grammar URI identifying a grammar document
	 * @param grammarText
	 *            Grammar strings collected from a grammar document
	 * @param mediaType
	 *            of grammar document
	 * @param gda
	 *            object for resolving the grammar documents. If null, no
	 *            document can be fetched.
	 * 
	 * @return the rule names forming the grammar interface stated in the root
	 *         attribute of the <grammar> element or the root rule if the root
	 *         attribute is not specified.
	 * 
	 * @throws CompilerServiceException
	 *             if any of the following occurs: <UL>
	 *             <LI>IO error to read the document</LI>
	 *             <LI>Error in the grammar data parsed</LI></UL>
	 * 
	 * @see CompilerService.GrammarDocumentService
	 */
	public String[] loadGrammar(String grammarURI, Reader grammarText, String mediaType, GrammarDocumentService gda)
			throws CompilerServiceException
	{

		// Only this overload rejects a missing media type; the overloads without one let it be
		// detected.
		if (null == mediaType || 0 == mediaType.length())
			throw new CompilerServiceException(grammarURI, "empty mediaType argument");

		return readInternal(grammarURI, grammarText, mediaType, gda);
	}

	/**
	 * Loads a grammar document obtained from the InputStream.
	 * 
	 * @param grammarURI
	 *            identifying the document for informational and error messages.
	 * @param gInput
	 *            containing the grammar document.
	 * @param gda
	 *            object for resolving the grammar documents. If null, no
	 *            document can be fetched.
	 * 
	 * @throws CompilerServiceException
	 *             if any of the following occurs: <UL>
	 *             <LI>IO error to read the document</LI>
	 *             <LI>Error in the grammar data parsed</LI></UL>
	 */
	public String[] loadGrammar(String grammarURI, InputStream gInput, GrammarDocumentService gda)
			throws CompilerServiceException
	{
		// No mediaType is specified.
		BufferedInputStream bis = new BufferedInputStream(gInput);
		// detectMedia never returns null, so its fields can be read directly.
		GrammarParser.MediaInfo fileInfo = detectMedia(bis, null);

		// We perform some test and finally use the default mediaType
		// for this implementation.

		String mediaType = fileInfo.mediaType;

		// Falling back to the default guarantees a non-empty media type, which the Reader overload
		// below requires.
		if (null == mediaType)
		{
			mediaType = getDefaultMediaType();
			dbg("Using default mediatype:  '" + mediaType + "'");
		}

		String charEnc = null;
		// The encoding from a byte-order mark wins over the declared and detected ones, since the
		// mark bytes have already been skipped and decide how the rest must be read.
		if (null != fileInfo.byteOrder)
			charEnc = fileInfo.byteOrder;
		else
		{
			if (null != fileInfo.charEncoding)
				charEnc = fileInfo.charEncoding;
			else if (null != fileInfo.detectedEncoding)
				charEnc = fileInfo.detectedEncoding;
		}

		return this.loadGrammar(grammarURI, getReader(bis, charEnc), mediaType, gda);
	}

	/**
	 * Loads a grammar from the InputStream using the specified mediaType.
	 * 
	 * @param grammarURI
	 *            identifying the document for informational and error messages.
	 * @param gInput
	 *            containing the grammar document
	 * @param mediaType
	 *            specifying the format of the grammar
	 * @param gda
	 *            object for resolving the grammar documents. If null, no
	 *            document can be fetched.
	 * 
	 * @throws CompilerServiceException
	 *             if any of the following occurs: <UL>
	 *             <LI>IO error to read the document</LI>
	 *             <LI>Error in the grammar data parsed</LI></UL>
	 */
	public String[] loadGrammar(String grammarURI, InputStream gInput, String mediaType, GrammarDocumentService gda)
			throws CompilerServiceException
	{
		BufferedInputStream bis = new BufferedInputStream(gInput);
		GrammarParser.MediaInfo fileInfo = detectMedia(bis, mediaType);

		String charEnc = null;

		if (null != fileInfo.byteOrder)
			charEnc = fileInfo.byteOrder;
		else
		{
			if (null != fileInfo.charEncoding)
				charEnc = fileInfo.charEncoding;
			else if (null != fileInfo.detectedEncoding)
				charEnc = fileInfo.detectedEncoding;
		}

		return this.loadGrammar(grammarURI, getReader(bis, charEnc), mediaType, gda);
	}
	
	public Object getGrammarObject(String s) 
	{
	    // Before any grammar is loaded this returns null for every key.
	    if(_gi != null)
	        return _gi.getObject(s);
	    else
	        return null;
	}

	String[] readInternal(String grammarURI, Reader grammarText, String mediaType, GrammarDocumentService gda)
			throws CompilerServiceException
	{
		dbg("Parsing Grammar '" + grammarURI + "'");

		URIRuleRef uri = new URIRuleRef(grammarURI, mediaType);
		// Each load replaces the previous grammar state, so later queries and compiles apply to
		// the last loaded grammar only.
		_gi = new GrammarInfo(_locale, uri.getURIFragment());
		Grammar grammar = _gi.getGrammar();
		String baseURI = _gi.getURI();
		GrammarCollection gc = _gi.getGrammars();
		parseGrammar(grammar, null, baseURI, grammarText, mediaType, gda, gc, _gi);
		// The grammar is registered under its base URI only after parsing, because parseGrammar
		// removes the entry it adds while resolving imports.
		gc.addGrammar(baseURI, grammar);

		// now do the import check or activate the rule...

		try
		{
			boolean isJSGF = (0 == JSGFGrammarParser.getMediaTypeString().compareTo(_gi.mediaType));
			boolean activatePublicRules = _config.getBoolean("IBMCompilerService.activatePublicRules");

			String ruleName = grammar.getRoot(); // but give URI precedence
			String uriRuleName = uri.getNameFragment();

			// A rule named in the URI fragment takes precedence over the grammar's root, but it
			// must exist and be public, otherwise loading fails.
			if (null != uriRuleName && 0 < uriRuleName.length())
			{
				RuleDef rd = grammar.getRuleDef(uriRuleName);

				if (null == rd)
					throw new CompilerServiceGrammarException(grammarURI, uriRuleName, 0, 0, "The rule name '"
							+ uriRuleName + "' specified in the URI cannot be found.");

				if (!rd.isPublic())
					throw new CompilerServiceGrammarException(grammarURI, uriRuleName, 0, 0, "The rule name '"
							+ uriRuleName + "' specified in the URI is not a public rule.");

				dbg("Activating public rule name:'" + uriRuleName + "' specified in the URI fragment");
				ruleName = uriRuleName;
			}
			else
			{
				uriRuleName = null;

				if (null == ruleName)
				{
					String[] rulenames = grammar.listRules(true); // public

					// With no root, JSGF activates its single public rule. With several public
					// rules, uriRuleName stays null, so the walk below covers the whole grammar.
					// With none, loading fails.
					if (isJSGF)
					{
						if (1 == rulenames.length)
						{
							uriRuleName = rulenames[0];
							dbg("Activating the only JSGF public rule:" + uriRuleName);
						}
						else if (0 == rulenames.length)
						{
							throw new CompilerServiceGrammarException(grammarURI, null, 0, 0,
									"A JSGF public rule required for compilation cannot be found.");
						}
						else
							// the following branch will be taken later...
							dbg("Activating a temp. rule consists of all " + rulenames.length + " JSGF public rules");
					}
					else if (!activatePublicRules)
						throw new CompilerServiceGrammarException(grammarURI, null, 0, 0,
								"A root rule required for compilation cannot be found.");
					else if (0 == rulenames.length) // none
						throw new CompilerServiceGrammarException(grammarURI, null, 0, 0,
								"No root rule or public rules found for compilation.");
				}
				else
				{
					// The root is always walked through uriRuleName, even when it is not public.
					uriRuleName = ruleName; // force including this rule
					RuleDef rd = grammar.getRuleDef(ruleName);

					if (null == rd)
					{
						throw new CompilerServiceGrammarException(grammarURI, ruleName, 0, 0, "The rule '"
								+ uriRuleName + "' specified as root cannot be found.");
					}

					// A non-public root is reported to the caller as "" in ret[0], while
					// uriRuleName keeps its real name for the walk and for compileRule.
					if (!rd.isPublic())
						ruleName = "";

					dbg("Activating the root rule:" + uriRuleName);
				}
			}

			_gi.setRuleName(uriRuleName); // keep it.

			URIRuleResolverLoader ruleResolver = new URIRuleResolverLoader(gc, gda);
			RuleWalker walker = new RuleWalker();

			// Without activatePublicRules, only rules reachable from the activated rule are
			// resolved, so imports used elsewhere in the grammar are not loaded.
			if (null != uriRuleName && 0 != uriRuleName.length() && !activatePublicRules)
			{ // walk only the rules reachable from the activated rule
				walker.walk(grammar, uriRuleName, ruleResolver);
			}
			else
			{
				walker.walk(grammar, ruleResolver);

				// After walking all rules, a non-public root is walked again by name so everything
				// it reaches is resolved too.
				if (activatePublicRules && null != ruleName && ruleName.equals("")) // non-public root
				{
					walker.walk(grammar, uriRuleName, ruleResolver);
				}
			}

			String[] ret;

			// Index 0 always holds the root or activated name, which may be null or "". Public
			// rules follow from index 1 only with activatePublicRules; for example public rules a
			// and b with root r give ["r", "a", "b"].
			if (activatePublicRules)
			{
				dbg("Activating all public rules");
				String[] rulenames = grammar.listRules(true);
				ret = new String[rulenames.length + 1];

				if (rulenames.length > 0)
					System.arraycopy(rulenames, 0, ret, 1, rulenames.length);
			}
			else
				ret = new String[1];

			// copy the root name at index 0.
			ret[0] = ruleName;

			return ret;

		}
		catch (GrammarException e)
		{
			throw new CompilerServiceGrammarException(grammarURI, e.ruleName, 0, 0, e.getMessage());
		}
	}

	/*
	 * parseGrammar loads the grammar from grammarText if not null, otherwise
	 * fetches grammarURI through the document service. It then loads its
	 * includes into the same grammar object and resolves its imports.
	 */
	static Grammar parseGrammar(Grammar grammar, String parentURI, String grammarURI, Reader grammarText,
			String mediaType, GrammarDocumentService gda, GrammarCollection gc, GrammarInfo gi)
			throws CompilerServiceException
	{
		InputStream is = null;

		if (null == grammarText)
		{
			dbg("Getting document: <" + parentURI + "><" + grammarURI + ">");

			if (null == gda)
			{
				String errMsg = "No GrammarDocumentService object available to get document <" + grammarURI + ">";
				if (null != parentURI)
					errMsg += " referred in document <" + parentURI + ">";
				throw new CompilerServiceIOException(grammarURI, errMsg);
			}

			try
			{
				if (null != parentURI)
				{
					if (null != mediaType)
						is = gda.getDocument(grammarURI, parentURI, mediaType);
					else
						is = gda.getDocument(grammarURI, parentURI);
				}
				else
					is = gda.getDocument(grammarURI);

				BufferedInputStream bis = new BufferedInputStream(is);
				GrammarParser.MediaInfo fileInfo = detectMedia(bis, mediaType);

				if (null == mediaType)
					mediaType = fileInfo.mediaType;

				String charEnc = null;

				if (null != fileInfo.byteOrder)
					charEnc = fileInfo.byteOrder;
				else
				{
					if (null != fileInfo.charEncoding)
						charEnc = fileInfo.charEncoding;
					else if (null != fileInfo.detectedEncoding)
						charEnc = fileInfo.detectedEncoding;
				}

				grammarText = getReader(bis, charEnc);
			}
			catch (GrammarDocumentServiceException e)
			{
				dbg("GrammarDocumentServiceException for <" + grammarURI + ">:" + e);
				throw new CompilerServiceIOException(grammarURI, e.getMessage());
			}
		}
		BufferedReader breader = new BufferedReader(grammarText);

		// With text supplied and no media type, the type is detected from the text itself.
		// Otherwise the system property com.ibm.speech.grammar.defaultMediaType is used, and
		// failing that "application/srgs".
		if (null == mediaType)
		{
			GrammarParser.MediaInfo info = GrammarParserFactory.detectMedia(breader, null);

			if (null != info)
			{
				dbg("Detected Reader Media Info: " + info.toString());
				if (null == mediaType)
					mediaType = info.mediaType;
			}

			if (null == mediaType)
			{
				mediaType = getDefaultMediaType();
				dbg("Using default mediatype:  '" + mediaType + "'");
			}
			else
			{
				dbg("Detected mediaType: '" + mediaType + "'");
			}
		}

		// Only the top-level call passes gi, so the recorded media type is that of the loaded
		// document.
		if (null != gi)
			gi.setMediaType(mediaType);

		dbg("Getting Parser for " + mediaType);

		GrammarParser parser = GrammarParserFactory.createParser(mediaType);

		if (null == parser)
			throw new CompilerServiceIOException(grammarURI, "mediaType '" + mediaType + "' not supported.");

		// A null grammar means a referenced document, which gets its own grammar object named by
		// its URI.
		if (null == grammar) // a new grammar for a referenced document
			grammar = new IBMGrammar(grammarURI);

		try
		{
			parser.parse(grammar, breader);
		}
		catch (IOException e)
		{ // java layer errors
			dbg("IOException while parsing for <" + grammarURI + ">:" + e);

			StringWriter s = new StringWriter();
			PrintWriter pw = new PrintWriter(s);
			e.printStackTrace(pw);

			dbg(s.toString());
			throw new CompilerServiceIOException(grammarURI, e.getMessage());
		}
		catch (GrammarParseException e)
		{
			dbg("GrammarParseException while parsing for <" + grammarURI + ">:" + e);
			throw new CompilerServiceGrammarException(grammarURI, e);
		}

		// builtin grammars take parameters from the URI query
		if (grammarURI.startsWith("builtin:"))
		{
			dbg("handling builtin grammar for <" + grammarURI + ">");
			Hashtable parameters = parseParameters(grammarURI);

			if (!parameters.isEmpty() && grammar instanceof IBMGrammar)
			{
				try
				{
					if (!((IBMGrammar) grammar).parameterize(parameters))
					{
						dbg("Failed to set parameters for grammar <" + grammarURI + ">");
						throw new CompilerServiceGrammarException(grammarURI, null, 0, 0,
								"Unable to set parameters for builtin grammar");
					}
					dbg("After  parameterization: " + grammar.toString()); // show
				}
				catch (GrammarException e)
				{
					dbg("GrammarException while parameterizing <" + grammarURI + ">:" + e);
					throw new CompilerServiceGrammarException(grammarURI, e.ruleName, 0, 0, e.getMessage());
				}
			}
		}

		// get the includes.
		if (parser instanceof GrammarParser.SupportsIncludes)
		{
			// Includes resolve against the grammar's declared base URI, or the document URI when
			// none is declared.
			String baseURI = grammar.getBaseURI();

			if (null == baseURI)
				baseURI = grammarURI; // overwrite with the current one

			dbg("Getting includes for <" + grammarURI + ">");

			String[] includes = ((GrammarParser.SupportsIncludes) parser).getIncludes();

			for (int i = 0; i < includes.length; ++i)
			{
				dbg("Loading include: " + includes[i]);

				// discard the returned grammar info
				parseGrammar(grammar, baseURI, includes[i], null, mediaType, gda, gc, null); // recursive

				if (null != gi)
					gi.addInclude(includes[i]);
			}
		}

		MetaData md = parser.getMetaData();

		if (null != md)
		{
			// Metadata is passed to the document service only when there is one. It is still kept
			// on gi for the top-level document.
			if (null != gda)
			{
				String[] metaTypes = md.getMetaTypes();

				for (int i = 0; i < metaTypes.length; ++i)
				{
					String[] metaNames = md.getMetaNames(metaTypes[i]);

					for (int j = 0; j < metaNames.length; ++j)
					{
						String content = md.getMetaValue(metaTypes[i], metaNames[j]);

						if (null != content)
						{
							gda.setMetaData(grammarURI, metaNames[j], content, metaTypes[i]);
						}
					}
				}
			}

			if (null != gi)
				gi.setMetaData(md);
		}

		// get the imports.
		if (parser instanceof GrammarParser.SupportsImports)
		{
			dbg("Resolving imports for <" + grammarURI + ">");
			// The grammar is added to the collection only while its imports resolve, so they can
			// refer back to it, and is removed afterwards. A top-level caller registers it itself
			// once parsing succeeds.
			GrammarCollection importsGC = gc;

			if (null == gc)
			{
				importsGC = new GrammarCollection();
			}

			importsGC.addGrammar(grammarURI, grammar);

			URIRuleResolverLoader restrictedResolver = new URIRuleResolverLoader(importsGC, gda);

			((GrammarParser.SupportsImports) parser).resolveImports(restrictedResolver);

			importsGC.removeGrammar(grammarURI);
		}

		if (_dbg)
			dbg("finished loading grammar <" + grammarURI + ">:\n" + grammar);

		// The stream is handed back to the service only when this call fetched it; a Reader
		// supplied by the caller is left alone.
		if (null != is && null != gda){
			gda.releaseDocument(grammarURI, is);
		}		
		return grammar;
	}

	/**
	 * Returns the property value of, for example, "language", "mode", "root",
	 * "URI", or other non-standard property in the last loaded grammar. If the
	 * property is not found, the method returns null.
	 * 
	 * @param name
	 *            name of the grammar property. It can be one of more standard
	 *            properties "language", "mode", and "root" or vendor specified
	 *            properties.
	 * 
	 * @return property value or null if the property is not available in the
	 *         grammar
	 * 
	 * @throws CompilerServiceException
	 *             if no grammar loaded
	 */
	public String getGrammarProperty(String name) throws CompilerServiceException
	{
		if ((null == _gi) || (null == _gi.getGrammar()))
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");

		IBMGrammar grammar = _gi.getGrammar();

		// Names are matched ignoring case, and several aliases map to the same value. An unknown
		// name yields null rather than an exception.
		if (0 == name.compareToIgnoreCase("URI"))
			return grammar.getURI();

		if (0 == name.compareToIgnoreCase("base") || 0 == name.compareToIgnoreCase("baseURI"))
			return grammar.getBaseURI();

		if (0 == name.compareToIgnoreCase("language"))
			return grammar.getLangId();

		if (0 == name.compareToIgnoreCase("mode"))
			return grammar.getMode();

		if (0 == name.compareToIgnoreCase("tag-format") || 0 == name.compareToIgnoreCase("tagFormat"))
			return grammar.getTagFormat();

		if (0 == name.compareToIgnoreCase("root"))
			return grammar.getRoot();

		if (0 == name.compareToIgnoreCase("Rule") || 0 == name.compareToIgnoreCase("Rulename"))
			return _gi.getRuleName();

		if (0 == name.compareToIgnoreCase("mediaType") || 0 == name.compareToIgnoreCase("Media Type"))
			return _gi.getMediaType();

		return null;
	}

	/**
	 * compileRule compiles the rule content specified for ruleName and writes
	 * the results by byte to os. The documents and rules referred to must be
	 * loaded first.
	 **/
	public void compileRule(String ruleName, OutputStream os) throws CompilerServiceException
	{
		if ((null == _gi) || (null == _gi.getGrammar()))
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");

		String uri = _gi.getURI();
		String aRuleName = ruleName;

		if (null == aRuleName || 0 == aRuleName.length())
			aRuleName = _gi.getRuleName();

		dbg("Compiling rule '" + aRuleName + "' in Grammar '" + uri + "'");

		BGFData bgfData = null;
		try
		{
			// toBGFData applies the same fallback to the loaded rule name when ruleName is null or
			// empty, so aRuleName here only feeds the log message.
			bgfData = toBGFData(ruleName);
		}
		catch (GrammarException e)
		{
			throw new CompilerServiceGrammarException(uri, e.ruleName, 0, 0, "Invalid Rule in grammar");
		}

		if (null == bgfData)
			throw new CompilerServiceGrammarException(uri, ruleName, 0, 0, "Unable to build BGF Data");

		if (_dbg)
			dbg("converted to BGF Tokens <" + uri + ">");

		byte[] compData;
		try
		{
			dbg("Creating VgCompiler");
			Compiler compiler = VgCompiler.make(); // create the compiler

			int flags = getCompilingFlags();
			int dflags = getDecodingFlags();

            BGFData.trio trio = bgfData.getData(getLocale(_gi.getGrammar()), flags, dflags);

			// The header's byte-order marker must match the compiler's native order.
			boolean nativeEndian = (VgCompiler.nativeOrder() == 1);

			if (nativeEndian)
				trio.header[BGFData.trio.VERSION] = BGFData.trio.VERSION_LBG0;
			else
				trio.header[BGFData.trio.VERSION] = BGFData.trio.VERSION_HBG0;

			trio.dbg();

			compData = compiler.compileTrio(trio, flags);

			String[] msgs = compiler.getMessages();
			// A null result is an error. The compiler messages become the exception text, one per
			// line. When compilation succeeds, the same messages are only logged as warnings,
			// after the data has been written.
			if (null == compData)
			{
				if (null != msgs)
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Compiler Error: ");
					for (int i = 0; i < msgs.length; ++i)
					{
						sb.append(msgs[i] + "\n");
					}

					throw new CompilerServiceException(uri, sb.toString());
				}
				else
					// Should never happen but...
					throw new CompilerServiceException(uri, "System Error in compilation");
			}

			os.write(compData);

			dbg("Wrote " + compData.length + " of FSG data");

			if (null != msgs)
				for (int i = 0; i < msgs.length; ++i)
				{
					dbg("Warning: " + msgs[i] + "\n");
				}
		}
		catch (java.io.IOException e)
		{
			throw new CompilerServiceIOException(uri, e.getMessage());
		}
		catch (StringPoolException e)
		{
			throw new CompilerServiceIOException(uri, e.getMessage());
		}
	}

	void release()
	{
		dbg("Compiler instance " + _index + " released.");
	}

	// get a Reader from an InputStream, and optional encoding
	static Reader getReader(InputStream is, String encoding)
	{
		BufferedInputStream bis = new BufferedInputStream(is);
		InputStreamReader ir = null;

		// An unsupported encoding name is ignored, and the platform default encoding is used
		// instead.
		if (null != encoding)
		{
			try
			{
				ir = new InputStreamReader(bis, encoding);
				dbg("Creating Reader with encoding: " + encoding);
			}
			catch (UnsupportedEncodingException uee)
			{
			}
		}

		if (null == ir)
		{
			dbg("Creating Reader with default encoding");
			ir = new InputStreamReader(bis);
		}
		return ir;
	}

	private static GrammarParser.MediaInfo detectMedia(BufferedInputStream bis, String mediaType)
	{
		String byteOrder = getByteOrderEncoding(bis);

		GrammarParser.MediaInfo info = GrammarParserFactory.detectMedia(bis, byteOrder, mediaType); // check header

		if (null == info)
			info = new GrammarParser.MediaInfo();

		info.byteOrder = byteOrder;
		dbg("Detected Media Info: " + info.toString());
		return info;
	}

	private static String getByteOrderEncoding(BufferedInputStream bis)
	{
		String charEnc = null;
		byte[] bom = new byte[4]; // read the first 4 bytes

		try
		{
			bis.mark(4);
			bis.read(bom, 0, 4);
			bis.reset();

			// The mark of 4 bytes lets reset() rewind after peeking, so the header check in
			// detectMedia still sees the start of the document. Only a recognised byte-order mark
			// is then skipped, so the Reader never receives it as a character.
			if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF && (bom[2] != 0 || bom[3] != 0))
			{
				charEnc = "UTF-16BE";
				bis.skip(2);
			}
			else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && (bom[2] != 0 || bom[3] != 0))
			{
				charEnc = "UTF-16LE";
				bis.skip(2);
			}
			else if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)
			{
				charEnc = "UTF-8";
				bis.skip(3);
			}
		}
		catch (IOException ioe)
		{
			// ignore the error
		}
		return charEnc;
	}

	private static String getDefaultMediaType()
	{
		String mediaType = System.getProperty("com.ibm.speech.grammar.defaultMediaType");

		if (null == mediaType)
			mediaType = "application/srgs"; // default when not specified

		return mediaType;
	}

	// toBGF() converts the grammar to BGF format within the specific ruleName
	// or the loaded rule name if empty. The grammar object imports will be
	// resolved during this processing phase.
	//
	private com.ibm.speech.grammar.bgf.Grammar toBGF(String ruleName) throws GrammarException
	{
		if ((null == _gi) || (null == _gi.getGrammar()))
			return null;

		Grammar grammar = _gi.getGrammar();
		GrammarCollection gc = _gi.getGrammars();
		String aRuleName = ruleName;

		if (null == aRuleName || 0 == aRuleName.length())
			aRuleName = _gi.getRuleName();

		com.ibm.speech.grammar.bgf.Grammar bgf = SRGS2BGF.toBGF(grammar, aRuleName, new URIRuleResolver(gc));

		// The compiler locale is applied only when the grammar set none and the grammar is not in
		// dtmf mode.
		if ((null != bgf) && (null == bgf.getLocale()) && !grammar.isMode("dtmf"))
		{
			dbg("Setting compiler locale to grammar : " + _locale.toString());
			bgf.setLocale(_locale);
		}

		return bgf;

	}

	private BGFData toBGFData(String ruleName) throws GrammarException
	{
		if ((null == _gi) || (null == _gi.getGrammar()))
			return null;

		IBMGrammar grammar = _gi.getGrammar();
		GrammarCollection gc = _gi.getGrammars();
		String aRuleName = ruleName;

		if (null == aRuleName || 0 == aRuleName.length())
			aRuleName = _gi.getRuleName();

		BGFData bgfData = null;
		try
		{
			bgfData = SRGS2BGFData.toBGF(grammar, aRuleName, new URIRuleResolver(gc), _config);
		}
		catch (StringPoolException e)
		{
			throw new GrammarException(e.getMessage());
		}
		return bgfData;
	}

	/**
	 * Converts the grammar to BGF format within the specific ruleName and
	 * writes os, little-endian if littleEndian is set, big-endian otherwise. The
	 * compiling flags set in the compiler service are written only when
	 * "IBMCompilerService.addOptionsToStream" is enabled. The grammar rules
	 * imported will be resolved during this processing phase. If errors found
	 * in the grammar the corresponding exception is thrown.
	 */
	public void writeBGF(String ruleName, OutputStream os, boolean littleEndian) throws CompilerServiceException,
			IOException
	{
		if ((null == _gi) || (null == _gi.getGrammar()))
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");

		String uri = _gi.getURI();

		try
		{
			BGFData bgfData = toBGFData(ruleName);

			if (null == bgfData)
				throw new CompilerServiceGrammarException(uri, ruleName, 0, 0, "Unable to build BGF grammar");
			else
			{
				if (_dbg)
					dbg("converted to BGF <" + uri + ">");

				int flags, dflags;
				flags = dflags = 0;

				// Compiling and decoding flags are written as 0 unless
				// IBMCompilerService.addOptionsToStream is enabled.
				if (_config.getBoolean("IBMCompilerService.addOptionsToStream"))
				{
					flags = getCompilingFlags();
					dflags = getDecodingFlags();
				}

				int writtenLength = bgfData.write(os, getLocale(_gi.getGrammar()), flags, dflags, littleEndian);
				dbg("Wrote " + writtenLength + " bytes of bgf data.");
			}
		}
		catch (GrammarException e)
		{
			throw new CompilerServiceGrammarException(uri, e.ruleName, 0, 0, "Invalid Rule in grammar");
		}
		catch (StringPoolException e)
		{
			throw new CompilerServiceException(uri, e.getMessage());
		}
	}

	/**
	 * Returns the locale in a grammar locale or inherits one from the compiler
	 * locale.
	 * 
	 * @param g
	 *            the grammar; null for the compiler locale
	 * @return Locale The locale, or null for a dtmf grammar
	 */
	private Locale getLocale(Grammar g)
	{
		if (null != g)
		{
			if (g.isMode("dtmf"))
			{
				dbg("Ignoring locale for dtmf grammar");
				return null;
			}

			String langId = g.getLangId();

			if (null != langId)
			{
				String lang = langId;
				String country = "";

				// Only the first dash splits the language id. "en-US" gives Locale("en", "US"),
				// "fr" gives Locale("fr", ""), and "zh-Hant-TW" gives language "zh" with country
				// "Hant-TW".
				int posDash = langId.indexOf("-");
				if (posDash >= 0)
				{
					lang = langId.substring(0, posDash);
					country = langId.substring(posDash + 1);
				}

				return new Locale(lang, country);
			}
		}

		return _locale;
	}

	private int getCompilingFlags()
	{
		int flags = _config.getCompilerFlags();

		// With IBMCompilerService.autoUseTags set, bit 0x40 is added. Bit 0x80 is added as well
		// when the tag-format starts with "semantics" or "ECMAScript-ActionTags".
		if (_config.getBoolean("IBMCompilerService.autoUseTags"))
		{
			flags |= 0x40;

			String tagformat = _gi.getGrammar().getTagFormat();

			if (null != tagformat
					&& (tagformat.startsWith("semantics")
							|| tagformat.startsWith("ECMAScript-ActionTags")))
			{
				flags |= 0x80;
			}
		}

		return flags;
	}

	private int getDecodingFlags()
	{
		return _config.getDecoderFlags();
	}

	// builtin parameter parsing...
	static Hashtable parseParameters(String urlRef)
	{
		Hashtable ht = new Hashtable();

		if (null != urlRef)
		{
			int pos = urlRef.indexOf('?');

			if (pos >= 0)
			{
				String params = urlRef.substring(pos + 1);

				// Because '=', '?', '&' and ';' are all delimiters, tokens alternate strictly as
				// key then value, so every key must be followed by a value. Keys and values are
				// trimmed, and a repeated key keeps its last value.
				for (StringTokenizer st = new StringTokenizer(params, "?&;="); st.hasMoreTokens();)
				{
					String key = st.nextToken();
					String value = URLDecoder.decode(st.nextToken());
					ht.put(key.trim(), value.trim());
				}
			}
		}
		return ht;
	}

	// removes the query part of a URI
	static String stripQuery(String ruleName)
	{
		// Everything from the first '?' on is dropped; for example "builtin:x?a=1" becomes
		// "builtin:x".
		int pos = ruleName.indexOf('?');

		if (pos >= 0)
			return ruleName.substring(0, pos);

		return ruleName;
	}

	// URIRuleResolverLoader loads grammars while resolving the grammar rule
	// references.
	static class URIRuleResolverLoader extends URIRuleResolver
	{
		protected GrammarDocumentService _gds;

		public URIRuleResolverLoader(GrammarCollection gc, GrammarDocumentService gds)
		{
			super(gc);
			_gds = gds;
		}

		protected Grammar resolveGrammar(Grammar defGrammar, URIRuleRef uriRuleRef)
		{

			Grammar refGrammar = super.resolveGrammar(defGrammar, uriRuleRef);

			if (null != refGrammar)
				return refGrammar;

			// The error field is cleared before loading, so only the outcome of this load is
			// reported.
			_exception = null; // must do

			String mediaType = uriRuleRef.getMediaType();
			String uri = uriRuleRef.getURIFragment(); // for the use of resolving
														// the relative location
														// of a grammar.
			String ruleName = uriRuleRef.getNameFragment(); // for reporting

			try
			{
				String baseURI = defGrammar.getBaseURI(); // resolve the current
															// grammar base

				if (null == baseURI)
					baseURI = _gc.getName(defGrammar); // the table's name...

				refGrammar = parseGrammar(null, baseURI, uri, null, mediaType, _gds, _gc, null);
			}
			catch (CompilerServiceException e)
			{
				// Failure is signalled by returning null with the cause kept in _exception, rather
				// than by throwing.
				_exception = new InvalidRuleException(e.getMessage(), ruleName, e);
				return null;
			}
			// The loaded grammar is registered under its URI without the rule name, so later
			// references into the same document reuse it instead of fetching it again.
			_gc.addGrammar(uri, refGrammar); // register the loaded grammar

			return refGrammar;
		}
	}

	/**
	 * records information about the source grammar document: URI of the rule
	 * specified in the URI fragment, the internal grammar object for this URI,
	 * the URIs and mediaTypes of the imported grammar within this grammar.
	 * Note, the importing grammars are not known by the imported ones.
	 */
	class GrammarInfo
	{
		String URI; // The base URI fragment of the original grammar URI
		IBMGrammar grammar;
		GrammarCollection gc; // to list the root rule and all the public rules
		String ruleName; // on top of the grammar only, excluding all the
		// imported rules
		String mediaType;
		Vector includes; // the <include> elements
		Vector imports; // The imported grammar base URIs
		MetaData metaData; // metadata for this grammar.

		GrammarInfo(Locale locale, String baseURIFragment)
		{
			includes = new Vector();
			imports = new Vector();

			URI = baseURIFragment;
			grammar = new IBMGrammar(locale, baseURIFragment);
			gc = new GrammarCollection();
		}

		IBMGrammar getGrammar()
		{
			return grammar;
		}

		GrammarCollection getGrammars()
		{
			return gc;
		}

		String getURI()
		{
			return URI;
		}

		String getRuleName()
		{
			return ruleName;
		}

		void setRuleName(String name)
		{
			ruleName = name;
		}

		String getMediaType()
		{
			return mediaType;
		}

		void setMediaType(String mediaType)
		{
			this.mediaType = mediaType;
		}

		String[] getIncludes()
		{
			String[] arr = new String[includes.size()];
			includes.copyInto(arr);
			return arr;
		}

		void addInclude(String includedGrammarURI)
		{
			includes.addElement(includedGrammarURI);
		}

		String[] getImports()
		{
			String[] arr = new String[imports.size()];
			imports.copyInto(arr);
			return arr;
		}

		void addImport(String grammarURI)
		{
			imports.addElement(grammarURI);
		}

		MetaData getMetaData()
		{
			return metaData;
		}

		void setMetaData(MetaData metaData)
		{
			this.metaData = metaData;
		}

		/**
		 * Keys are matched ignoring case. The includes and imports lists are returned as fresh
		 * arrays, so changing them does not affect this object.
		 */
		public Object getObject(String key)
		{
			if (0 == key.compareToIgnoreCase("URI"))
				return getURI();

			if (0 == key.compareToIgnoreCase("Grammar"))
				return getGrammar();

			if (0 == key.compareToIgnoreCase("GrammarCollection") || 0 == key.compareToIgnoreCase("Grammars"))
				return getGrammars();

			if (0 == key.compareToIgnoreCase("Rule") || 0 == key.compareToIgnoreCase("Rulename"))
				return getRuleName();

			if (0 == key.compareToIgnoreCase("mediaType") || 0 == key.compareToIgnoreCase("Media Type"))
				return getMediaType();

			if (0 == key.compareToIgnoreCase("MetaData") || 0 == key.compareToIgnoreCase("Meta Data"))
				return getMetaData();

			if (0 == key.compareToIgnoreCase("includes"))
				return getIncludes();

			if (0 == key.compareToIgnoreCase("imports"))
				return getImports();

			return null;
		}

		public String toString()
		{
			return "URI: " + URI + "\n" + "Rulename: " + ruleName + "\n" + "mediaType: " + mediaType;
		}
	}

	// Variables

	private Locale _locale;
	private GrammarInfo _gi;

	private static final String _version = "1.01"; // spec version

	int _index = 0;
	static int _count = 0;
	IBMCompilerConfig _config;

	static boolean _dbg = false;
	static PrintStream _ps = System.out;
	static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	static
	{
		// Debug output is on whenever the com.ibm.speech.grammar.debug system property is present,
		// whatever its value, and is fixed when the class loads.
		_dbg = (System.getProperty("com.ibm.speech.grammar.debug") != null);
	}

	// Sets the debug log stream; null restores System.out.
	static void setLogStream(OutputStream os)
	{
		// The new stream flushes on every line, so debug output is not lost if the process stops.
		if (null != os)
			_ps = new PrintStream(os, true);
		else
			_ps = System.out;
	}

	// Debugging methods
	// everyone can call dbg(); output is written only when _dbg is set.
	// dbgx should only be called after a check that _dbg is set.
	static void dbg(String str)
	{
		dbg("", str);
	}

	static void dbg(String label, String str)
	{
		if (_dbg)
		{
			String time = formatter.format(new Date());
			_ps.println(time+": "+"grammar" + label + " : " + str);
		}
	}

	static void dbgx(String str)
	{
		if (_dbg)
			_ps.print(str);
	}

}
