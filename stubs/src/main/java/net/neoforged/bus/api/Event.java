// Stand-in for the loader: base class of everything posted on an event bus.
package net.neoforged.bus.api;

public abstract class Event {}
