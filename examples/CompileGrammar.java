/*
 * Command-line example that loads a grammar through the compiler service, prints its rule names
 * and three grammar properties, and writes the compiled grammar and its BGF to two files. The
 * class is also the GrammarDocumentService the compiler calls back to open referenced documents.
 * Each URI is resolved against the given base, or else against the folder of the main grammar, and
 * opened as a URL stream. main makes the argument an absolute URI before building the host, so
 * that folder is fixed before loadGrammar runs.
 */
import com.ibm.speech.grammar.CompilerService;
import com.ibm.speech.grammar.CompilerServiceException;
import com.ibm.speech.grammar.CompilerServiceManager;
import com.ibm.speech.grammar.GrammarDocumentService;
import com.ibm.speech.grammar.GrammarDocumentServiceException;
import com.ibm.speech.grammar.IBMCompilerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

/**
 * Compiles a grammar file as a caller of the compiler service does:
 *
 *   java -cp target/classes examples/CompileGrammar.java GRAMMAR OUTPUT [MEDIA-TYPE]
 *
 * GRAMMAR is a file path or a URI, with an optional #rule fragment. The compiled
 * grammar is written to OUTPUT and its BGF to OUTPUT.bgf.
 */
public class CompileGrammar implements GrammarDocumentService
{
    private final URI folder; // where relative URIs are opened

    CompileGrammar(URI grammar)
    {
        // Resolving "." drops the last path segment, so file:/g/a.grxml#main gives file:/g/, the
        // folder used for relative documents.
        folder = grammar.resolve(".");
    }

    public InputStream getDocument(String uri) throws GrammarDocumentServiceException
    {
        try {
            // URI.create rejects bad syntax and toURL rejects a relative URI, both with
            // IllegalArgumentException; these and I/O failures all surface as the service
            // exception naming the URI.
            return URI.create(uri).toURL().openStream();
        } catch (IOException | IllegalArgumentException e) {
            throw new GrammarDocumentServiceException("Cannot open <" + uri + ">: " + e.getMessage());
        }
    }

    public InputStream getDocument(String uri, String baseURI) throws GrammarDocumentServiceException
    {
        // With no base the URI is taken as it is; otherwise it is resolved against the base, e.g.
        // rules.grxml against file:/g/a.grxml gives file:/g/rules.grxml.
        URI resolved = (null == baseURI) ? URI.create(uri) : URI.create(baseURI).resolve(uri);
        // A result that is still relative falls back to the grammar's absolute folder, so the
        // one-argument overload receives an absolute URI.
        return getDocument((resolved.isAbsolute() ? resolved : folder.resolve(resolved)).toString());
    }

    public InputStream getDocument(String uri, String baseURI, String encoding) throws GrammarDocumentServiceException
    {
        return getDocument(uri, baseURI);
    }

    public void releaseDocument(String uri, InputStream stream)
    {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    public void setMetaData(String uri, String name, String value, String algorithm)
    {
        // Reports each meta name and value handed back by the compiler as one console line.
        System.out.println("meta " + name + ": " + value);
    }

    // A path or a URI, with an optional #rule fragment, as an absolute URI
    static String toURI(String grammar)
    {
        int hash = grammar.indexOf('#');
        String location = (hash < 0) ? grammar : grammar.substring(0, hash);
        String fragment = (hash < 0) ? "" : grammar.substring(hash);
        // A scheme needs at least two characters here, so a drive path such as C:\g\a.grxml is
        // still treated as a file path.
        if (!location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) // a path
            location = new File(location).getAbsoluteFile().toURI().toString();
        return location + fragment;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("usage: CompileGrammar GRAMMAR OUTPUT [MEDIA-TYPE]");
            // Exit status 2 marks a usage error; compiler errors exit with 1 below.
            System.exit(2);
        }
        String grammarURI = toURI(args[0]);
        CompileGrammar host = new CompileGrammar(URI.create(grammarURI));

        CompilerServiceManager manager =
            CompilerServiceManager.newInstance("com.ibm.speech.grammar.IBMCompilerServiceManager");
        CompilerService service = manager.createService(Locale.getDefault());
        try (OutputStream compiled = new FileOutputStream(args[1]);
             OutputStream bgf = new FileOutputStream(args[1] + ".bgf")) {
            // The optional third argument is passed as the grammar's media type; without it the
            // two-argument loadGrammar is used.
            String[] rules = (args.length > 2) ? service.loadGrammar(grammarURI, args[2], host)
                                               : service.loadGrammar(grammarURI, host);
            System.out.println("rules: " + Arrays.toString(rules));
            System.out.println("language: " + service.getGrammarProperty("language"));
            System.out.println("mode: " + service.getGrammarProperty("mode"));
            System.out.println("tag-format: " + service.getGrammarProperty("tag-format"));

            // Compiling and writing BGF both work on the grammar loaded above, so they must follow
            // loadGrammar on the same service.
            service.compileRule(null, compiled);
            ((IBMCompilerService) service).writeBGF(null, bgf, true);
        } catch (CompilerServiceException e) {
            System.err.println(e);
            System.exit(1);
        } finally {
            manager.releaseService(service);
        }
        // The sizes are read after try-with-resources has closed both streams, so they count all
        // written bytes.
        System.out.println(args[1] + ": " + new File(args[1]).length() + " bytes compiled");
        System.out.println(args[1] + ".bgf: " + new File(args[1] + ".bgf").length() + " bytes of BGF");
    }
}
