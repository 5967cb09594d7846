/*
 * Builds, once when the class loads, an ordered list of directories to search for resources,
 * starting either from the directory named by the RESOURCE_PATH environment variable or from a
 * known icon found on the system class path. The list holds the parent of that starting point,
 * followed by many build and install layout folders around it, some of them sub-folders named
 * after the os.name system property. findResource returns the first existing file under these
 * directories, in list order.
 */
package com.elrador.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class ResourceHelper
{
    /**
     * Search paths for resources, in order of decreasing priority.  The first matching path is used.
     */
    private static File[] searchPaths;
    /**
     * Environment variable naming a directory that overrides the default resource locations.
     */
    public static final String RESOURCE_PATH = "ZUMODRIVE_RESOURCES";
    
    /**
     * A RuntimeException thrown here surfaces as ExceptionInInitializerError on first use of the
     * class, so a resource location that cannot be found makes the whole class unusable.
     */
    static
    {
        // a resource known to exist, used as a basis to locate the resource directories
        URL anyURL = ClassLoader.getSystemResource("icon_status.png");

        File resourceDir = null;
        String path = System.getenv(RESOURCE_PATH);

        if (path != null)
        {
            File baseDir = new File(path);
            resourceDir = new File(baseDir, "icons");
        }
        else if (anyURL != null)
        {
            try
            {
                // The URL names the icon file itself, so resourceDir is a file here and its parent
                // is the directory that holds it.
                File jarFile = new File(anyURL.toURI());
                resourceDir = jarFile;
            }
            catch (URISyntaxException e)
            {
                // A URL that is not a valid URI falls back to its raw path text, which keeps any
                // percent escapes undecoded.
                resourceDir = new File(anyURL.getFile());
            }
        }
        else
        {
            throw new RuntimeException("Cannot load resource directory");
        }
        
        if (!resourceDir.exists())
            throw new RuntimeException("Cannot load resource directory");
            
        ArrayList<File> buildDirs = new ArrayList<File>();
        // First search path: the environment directory itself, or the directory holding the icon.
        buildDirs.add(resourceDir.getParentFile());
        // Example: an icon at /a/b/c/d/res/icon_status.png gives baseDir /a/b/c/d/res, so paths
        // are built under it and under /a/b/c/d, and gazoDir below becomes /a/b.
        if (resourceDir.getParentFile().getParentFile() != null)
        {
            File baseDir = resourceDir.getParentFile();
            buildDirs.add(new File(new File(new File(baseDir.getParentFile(), "flavor"), "ZumoDrive"), "icons"));
            buildDirs.add(new File(baseDir, "icons"));
            buildDirs.add(new File(baseDir, "music"));
            buildDirs.add(new File(new File(baseDir.getParentFile(), "icons"), System.getProperty("os.name")));
            buildDirs.add(new File(new File(baseDir.getParentFile(), "icons"), "windows"));
            buildDirs.add(new File(baseDir.getParentFile(), "icons"));
            buildDirs.add(new File(baseDir.getParentFile(), "music"));
            buildDirs.add(new File(new File(baseDir.getParentFile(), "icons"), "tutorial"));
            buildDirs.add(baseDir.getParentFile());
            buildDirs.add(new File(baseDir.getParentFile(), "db"));
            buildDirs.add(new File(new File(baseDir.getParentFile(), "collateral"),"Windows"));
            buildDirs.add(new File(new File(baseDir.getParentFile(), "collateral"),"music"));
            // Added only when baseDir has at least three ancestors, so the climb to gazoDir meets
            // no null step.
            if (baseDir.getParentFile().getParentFile() != null 
                    && baseDir.getParentFile().getParentFile().getParentFile() != null)
            {
                File gazoDir = baseDir.getParentFile().getParentFile().getParentFile();
                buildDirs.add(gazoDir);
                buildDirs.add(new File(new File(gazoDir, "icons"), System.getProperty("os.name")));
                buildDirs.add(new File(new File(gazoDir, "icons"), "windows"));
                buildDirs.add(new File(baseDir.getParentFile(), "dist/app/ZumoDrive.app/Contents/Resources"));
                buildDirs.add(new File(gazoDir, "dist/app/ZumoDrive.app/Contents/Resources"));
                buildDirs.add(new File(gazoDir, "icons"));
                buildDirs.add(new File(gazoDir, "music"));
                buildDirs.add(new File(new File(gazoDir, "icons"), "tutorial"));
                buildDirs.add(new File(new File(new File(gazoDir, "flavor"), "ZumoDrive"), "icons"));
                buildDirs.add(new File(new File(new File(baseDir.getParentFile(), "flavor"), "ZumoDrive"), "icons"));
                buildDirs.add(new File(gazoDir, "db"));
                buildDirs.add(new File(new File(gazoDir, "collateral"),"Windows"));
                buildDirs.add(new File(new File(gazoDir, "collateral"),"music"));
            }   
        }

        // Fixed after class load; findResource never rebuilds it, so later changes to the
        // environment variable are not seen.
        searchPaths = buildDirs.toArray(new File[0]);
    }
   
    /**
     * Searches the available resource directories for the specified resource
     * 
     * @param resource relative path of the resource
     * @return the first existing match, or null if none is found
     */
    public static File findResource(String resource)
    {
        // Tests exists() on each candidate, so a match can be a file or a directory.
        for (File dir : searchPaths)
        {
            File f = new File(dir, resource);
            if (f.exists())
                return f;
        }
        
        return null;
    }
}
