package hr.fenroria.templater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import scala.Function1;
import scala.util.matching.Regex;

/**
 * Collects formatters, handlers, typed processors and low-level replacers, plus a tag regex and a
 * resize limit, and turns them into a document factory. Each include wraps its argument in an
 * adapter that fits an internal interface and returns the builder so calls can chain. The build
 * overloads differ only in how they obtain verification input: a license file or resource, or a
 * public key with a signature. All of them hand the collected settings to createFactory.
 */
final class DocumentFactoryBuilder implements IDocumentFactoryBuilder {

	private final List<Resolver> formatters;
	private final List<Matcher2> handlers;
	private final List<FillHandler> processors;
	private final List<Function1<Object, Object>> replacers;
	private Regex matcher;
	private int sizeLimit;

	DocumentFactoryBuilder() {
		this.formatters = new ArrayList<Resolver>();
		this.handlers = new ArrayList<Matcher2>();
		this.processors = new ArrayList<FillHandler>();
		this.replacers = new ArrayList<Function1<Object, Object>>();
		// Defaults used when withMatcher and resizeLimit are never called: the standard tag regex
		// and a limit of 8.
		this.matcher = TagParser.instance.tagRegex;
		this.sizeLimit = 8;
	}

	public IDocumentFactoryBuilder include(IFormatter formatter) {
		if (formatter == null) {
			throw new IllegalArgumentException("formatter can't be null");
		}
		// Null is rejected up front so a bad argument fails here rather than later inside the
		// built factory; the other include methods follow the same rule.
		formatters.add(new FormatterAdapter(formatter));
		return this;
	}

	public IDocumentFactoryBuilder include(IHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("handler can't be null");
		}
		handlers.add(new HandlerAdapter(handler));
		return this;
	}

	public <T> IDocumentFactoryBuilder include(Class<T> manifest, IProcessor<T> processor) {
		if (manifest == null) {
			throw new IllegalArgumentException("manifest can't be null");
		}
		if (processor == null) {
			throw new IllegalArgumentException("processor can't be null");
		}
		processors.add(new ProcessorAdapter(manifest, processor));
		return this;
	}

	public IDocumentFactoryBuilder include(ILowLevelReplacer replacer) {
		if (replacer == null) {
			throw new IllegalArgumentException("replacer can't be null");
		}
		replacers.add(new ReplacerAdapter(replacer));
		return this;
	}

	public IDocumentFactoryBuilder withMatcher(String regex) {
		if (regex == null) {
			throw new IllegalArgumentException("regex can't be null");
		}
		// Each call replaces the previous matcher; the given pattern is passed through
		// buildTagRegex rather than used as it is.
		this.matcher = TagParser.instance.buildTagRegex(regex);
		return this;
	}

	public IDocumentFactoryBuilder resizeLimit(int limit) {
		// Zero and negative limits are rejected, so sizeLimit stays at least 1.
		if (limit <= 0) {
			throw new IllegalArgumentException("limit must be positive");
		}
		this.sizeLimit = limit;
		return this;
	}

	public IDocumentFactory build() {
		// A license file in the working directory takes precedence; otherwise the classpath
		// resource of the same name is tried, and it may be absent, leaving licenseText null.
		final File licenseFile = new File("templater.lic");
		String licenseText = licenseFile.isFile()
				? readLicenseFile(licenseFile)
				: readLicenseResource("templater.lic", false);
		return this.createFactory(null, null, licenseText);
	}

	private static String readLicenseFile(File file) {
		try {
			return readLicenseStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Unable to find specified Templater license file.");
		}
	}

	private static String readLicenseStream(InputStream stream) {
		// A missing resource arrives here as null and passes through as a null license text
		// instead of failing.
		if (stream == null) {
			return null;
		}
		try {
			// Any read or decoding failure is rethrown as an unchecked exception with the cause
			// attached.
			return new String(TextUtils.readAll(stream), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException("Error reading Templater license file.", e);
		}
	}

	private static String readLicenseResource(String name, boolean required) {
		final InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		// Only a required resource makes absence an error; the default lookup in build() tolerates
		// it.
		if (stream == null && required) {
			throw new RuntimeException("Unable to find specified Templater license resource.");
		}
		return readLicenseStream(stream);
	}

	@Override
	public IDocumentFactory build(final String path) {
		// A null path falls back to the default lookup; any other path is tried as a file first
		// and then as a required classpath resource.
		if (path == null) {
			return build();
		} else {
			final File file = new File(path);
			final String licenseText = file.isFile() ? readLicenseFile(file) : readLicenseResource(path, true);
			return this.createFactory(null, null, licenseText);
		}
	}

	@Override
	public IDocumentFactory build(final String publicKey, final String signature) {
		// Key and signature verification passes no license text.
		return this.createFactory(publicKey, signature, null);
	}

	private IDocumentFactory createFactory(final String publicKey, final String signature, final String licenseText) {
		final SignatureVerifier signatureVerifier = new SignatureVerifier(publicKey, signature, licenseText);

		// The lists are copied into fresh arrays, so includes made after build do not change a
		// factory already built.
		Resolver[] formatterArr = formatters.toArray(new Resolver[0]);
		Matcher2[] handlerArr = handlers.toArray(new Matcher2[0]);
		FillHandler[] processorArr = processors.toArray(new FillHandler[0]);
		Function1<Object, Object>[] replacerArr = replacers.toArray(new Function1[0]);
		return PipelineFactory.create(signatureVerifier, formatterArr, handlerArr, processorArr,
			replacerArr, matcher, sizeLimit);
	}
}
