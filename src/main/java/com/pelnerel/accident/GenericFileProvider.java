/*
 * FileProvider subclass that adds nothing and inherits all of its behaviour.
 */
package com.pelnerel.accident;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
