/*
 * The default rule replaces the first ".server" with ".client", so "app.server.model" becomes
 * "app.client.model".
 */
package com.github.selvedex.smallprox;

public class SimpleOutputPackageProvider implements OutputPackageProvider {

	@Override
	public String outputPackageFor(String inputPackageName) {
		return inputPackageName.replaceFirst("\\.server", ".client");
	}

}
