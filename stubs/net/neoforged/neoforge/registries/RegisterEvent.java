// Stand-in for the loader's RegisterEvent: posted on each mod's bus when the registries are filled.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
