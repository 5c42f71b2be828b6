// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
