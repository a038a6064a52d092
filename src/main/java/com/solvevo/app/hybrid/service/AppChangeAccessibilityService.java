/*
 * Declares a class with no fields or methods, holding no behavior.
 */
package com.solvevo.app.hybrid.service;

public class AppChangeAccessibilityService {
}
