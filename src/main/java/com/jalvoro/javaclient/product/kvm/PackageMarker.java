/*
 * Empty class in the kvm package, declaring no fields or methods.
 */
package com.jalvoro.javaclient.product.kvm;

public class PackageMarker {}
