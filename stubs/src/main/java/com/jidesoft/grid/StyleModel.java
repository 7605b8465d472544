// Stand-in for JIDE's commercial com.jidesoft.grid.StyleModel: marks a table model that styles its own cells
// (the code only holds it by this type).
package com.jidesoft.grid;

public interface StyleModel {
}
