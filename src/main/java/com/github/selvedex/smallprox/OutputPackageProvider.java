/*
 * Maps a source entity's package name to the package its proxy goes in.
 */
package com.github.selvedex.smallprox;

public interface OutputPackageProvider {
	String outputPackageFor(String inputPackageName);
}
