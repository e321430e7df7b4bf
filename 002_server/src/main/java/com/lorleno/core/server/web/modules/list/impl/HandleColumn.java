/*
 * Column subtype that adds no fields or behavior of its own.
 */
package com.lorleno.core.server.web.modules.list.impl;

public class HandleColumn extends Column {
}
