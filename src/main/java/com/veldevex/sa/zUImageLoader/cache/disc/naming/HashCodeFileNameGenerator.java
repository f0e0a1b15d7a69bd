/*
 * Names each file with the URI's String.hashCode as a decimal number, which can be negative.
 */
package com.veldevex.sa.zUImageLoader.cache.disc.naming;

public class HashCodeFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return String.valueOf(imageUri.hashCode());
	}
}
