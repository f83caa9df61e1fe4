package com.ixtalor.sdk.core.provider;

/**
 * The library's own provider name for the content URIs that MediaCompatTools hands to the camera
 * and crop activities; declared in the manifest with the paths of res/xml/file_paths.xml.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
