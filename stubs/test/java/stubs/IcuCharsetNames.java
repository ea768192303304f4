// Stand-in for Android's charset lookup (ICU), which matches a name ignoring case, '-' and '_', so that "UTF_8" (the constant name of android.util.Xml.Encoding.UTF_8) finds UTF-8 on the host too.
package stubs;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/** Found by the JVM through META-INF/services; it only answers names the JVM does not know. */
public class IcuCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String key = normalize(name);
        for (Charset charset : Charset.availableCharsets().values()) {
            if (normalize(charset.name()).equals(key)) {
                return charset;
            }
            for (String alias : charset.aliases()) {
                if (normalize(alias).equals(key)) {
                    return charset;
                }
            }
        }
        return null;
    }

    private static String normalize(String name) {
        return name.replace("-", "").replace("_", "").toLowerCase(Locale.ROOT);
    }
}
