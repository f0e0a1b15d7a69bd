/*
 * Declares one mapping from an image URI string to a file name string.
 */
package com.veldevex.sa.zUImageLoader.cache.disc.naming;

public interface FileNameGenerator {

	String generate(String imageUri);
}
