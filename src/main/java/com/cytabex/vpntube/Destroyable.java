/*
 * Declares a single destroy method for objects that can be torn down.
 */
package com.cytabex.vpntube;

interface Destroyable {
    void destroy();
}
