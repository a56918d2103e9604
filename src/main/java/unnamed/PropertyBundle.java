/*
 * Holds strings indexed by position, parsed by load from a numbered properties-style stream.
 * getString returns null for an out-of-range index, and toString lists every entry as index=value.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PropertyBundle {
	
	private String name;
	private Object [] values;
	
	private PropertyBundle(){}

	private PropertyBundle(String name, Object [] values) {
		this.name = name;
		this.values = values;
	}
	
	public final String getString(int index) {
		if (index < 0 || index >= values.length) {
			return null;
		}
		return (String )values[index];
	}
	/**
	 * Reads lines of the form n=value where n must count 0, 1, 2, ... in order; lines with no '='
	 * are skipped. A value starting with '@' is replaced by the text of that resource, and a
	 * leading "\@" keeps a literal '@'. The stream is closed here even on failure.
	 */
	public static PropertyBundle load(String name, InputStream in, String resourceRoot) throws IOException  {
		Vector cachedContents = new Vector(); 
		String key;
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			int nextIndex = 0;
			int c;
			// A line ends on '\n', '\r' or the end of the stream.
			while ((c = in.read()) != -1 || buffer.size() > 0) {
				if (c == '\n' || c == '\r' || c == -1) {
					// Blank lines, such as the empty one between \r and \n, and lines with no '='
					// are dropped without using up an index.
					if ((key = buffer.toString()).indexOf('=') != -1) {
						String index = "" + nextIndex;
						// The key must match the expected count exactly as text, so "00=" or " 0="
						// fails; only the value is trimmed.
						if (!key.substring(0, key.indexOf('=')).equals(index)) {
							throw new IOException("Index not sequential: " + key.substring(0, key.indexOf('=')));
						}
						key = key.substring(key.indexOf('=') + 1).trim();
						if (key.startsWith("@")) {
							// For example, with the root /locale/l10n/, 1=@help.txt stores the
							// contents of /locale/l10n/help.txt, decoded with the platform default
							// charset.
							cachedContents.addElement(new String(readResource(key = key.substring(1), resourceRoot)));
						} else {
                     if (key.startsWith("\\@")) {
                        key = key.substring(1);
                     }
							cachedContents.addElement(key); 
                  }
						++nextIndex;
					} 
					buffer.reset();
				} else {
					buffer.write(c);
				}
			}
		} finally {
         if (buffer != null) {
            buffer.close();
         }
         if (in != null) {
            in.close();
         }
      }
		Object [] contents = new Object[cachedContents.size()];
		cachedContents.copyInto(contents);
		
		return new PropertyBundle(name, contents);
	}
	
	private static byte[] readResource(String name, String resourceRoot) throws IOException {
		InputStream in = null;
		// Names beginning with '/' are taken as absolute class-path resources; other names are
		// resolved under resourceRoot.
		if (name.startsWith("/")) {
			in = new PropertyBundle().getClass().getResourceAsStream(name); 
		}
		else {
			in = new PropertyBundle().getClass().getResourceAsStream(resourceRoot + name);
		}
		if (in == null) {
			throw new IOException("Resource can't be open: " + name);
		}
		byte[] fileBuffer = new byte[1024];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int len;
		try {
			// Reads in 1024-byte chunks until read reports the end of the stream.
			while ((len = in.read(fileBuffer)) >= 0) {
				buffer.write(fileBuffer, 0, len);
			}
		} finally {
			in.close();
		}
		return buffer.toByteArray();
	}
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Contents of resource bundle: " + name + "\n");
		for (int i = 0; i != values.length; ++i) {
			buffer.append(i);
			buffer.append('=');
			buffer.append(values[i]);
			buffer.append('\n');
		}
		return buffer.toString();
	}

}
