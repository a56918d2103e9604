/*
 * Lazily created singleton that loads the UIResources property bundle for its locale and answers
 * string lookups by numeric key.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LocaleManager {
	
	private static LocaleManager instance;
	
	private String locale = "en_US";
	
	private PropertyBundle bundle;
	
	public static LocaleManager getInstance()
	{
		if(instance == null)
		{
			instance = new LocaleManager();
		}
		return instance;
	}
    
	/**
	 * Must run before getString. If loading fails, the error is printed and the bundle is left
	 * null.
	 */
	public final void loadResources()
	{		
		try
		{
			bundle = loadBundle("UIResources");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private PropertyBundle loadBundle(String resource) {
        InputStream inputStream = null;
		PropertyBundle propertyBundle = null;
        try {
            // For the default locale this is /locale/l10n/UIResources_en_US.properties; if that
            // resource is missing, the method returns null.
            String path = "/locale/l10n/" + resource + "_" + locale + ".properties";
			inputStream = getClass().getResourceAsStream(path);
            if (inputStream != null) {
                propertyBundle = PropertyBundle.load(locale, inputStream, "/locale/l10n/");
            }
            if (propertyBundle != null) {
                return propertyBundle;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
		
        return null;
    }
	
	public final String getString(int key)
	{
		return bundle.getString(key);
	}
	
}
