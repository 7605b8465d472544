/*
 * Looks colors up by name in a fixed static table of named colors that is filled once in the
 * static initializer. Names are lowercased before lookup, so lookups ignore case and every key
 * must be stored in lowercase. A null or unknown name gives null, or the caller's default in the
 * two-argument getColor. getAllColors hands out a copy, so callers cannot change the table.
 */
package eye.swing;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps common color names to colors
 * covering a broad spectrum of color categories.
 */
class ColorMapper {
    
    /**
     * Keys are all lowercase; values are the AWT constants where one exists and explicit RGB
     * triples otherwise, and several names share a value.
     */
    private static final Map<String, Color> colorMap = new HashMap<String, Color>();

    
    static {
        // Primary and Secondary Colors
		colorMap.put("black", Color.BLACK);          
		// The first group uses the java.awt.Color constants directly, so these entries are the
		// same objects as Color.BLACK, Color.WHITE and so on.
		colorMap.put("white", Color.WHITE);          
		colorMap.put("red", Color.RED);            
		colorMap.put("green", Color.GREEN);          
		colorMap.put("blue", Color.BLUE);           
		colorMap.put("yellow", Color.YELLOW);         
		colorMap.put("orange", Color.ORANGE);         
		colorMap.put("pink", Color.PINK);           
		colorMap.put("magenta", Color.MAGENTA);        
		colorMap.put("cyan", Color.CYAN);           
		colorMap.put("gray", Color.GRAY);           
		// Both spellings are keys, mapped to the same Color.GRAY, so "gray" and "grey" both match.
		colorMap.put("grey", Color.GRAY);           
		
		// Each dark and light gray is entered under both spellings for the same reason.
		colorMap.put("darkgray", Color.DARK_GRAY);     
		colorMap.put("darkgrey", Color.DARK_GRAY);     
		colorMap.put("lightgray", Color.LIGHT_GRAY);    
		colorMap.put("lightgrey", Color.LIGHT_GRAY);    
        
		// From here on each color is an explicit red, green, blue triple in hex, each channel 0x00
		// to 0xFF.
		colorMap.put("maroon", new Color(0x80, 0x00, 0x00));       
		colorMap.put("darkred", new Color(0x8B, 0x00, 0x00));       
		colorMap.put("brown", new Color(0xA5, 0x2A, 0x2A));        
		colorMap.put("firebrick", new Color(0xB2, 0x22, 0x22));      
		colorMap.put("crimson", new Color(0xDC, 0x14, 0x3C));        
		colorMap.put("tomato", new Color(0xFF, 0x63, 0x47));         
		colorMap.put("coral", new Color(0xFF, 0x7F, 0x50));          
		colorMap.put("indianred", new Color(0xCD, 0x5C, 0x5C));      
		colorMap.put("lightcoral", new Color(0xF0, 0x80, 0x80));     
		colorMap.put("salmon", new Color(0xFA, 0x80, 0x72));         
		colorMap.put("lightsalmon", new Color(0xFF, 0xA0, 0x7A));    
		colorMap.put("orangered", new Color(0xFF, 0x45, 0x00));      
		colorMap.put("darkorange", new Color(0xFF, 0x8C, 0x00));     
		colorMap.put("gold", new Color(0xFF, 0xD7, 0x00));           
		colorMap.put("lightyellow", new Color(0xFF, 0xFF, 0xE0));    
		colorMap.put("lemonchiffon", new Color(0xFF, 0xFA, 0xCD));   
		colorMap.put("khaki", new Color(0xF0, 0xE6, 0x8C));          
		colorMap.put("darkkhaki", new Color(0xBD, 0xB7, 0x6B));      
        
		// lime is pure green at full channel (0x00, 0xFF, 0x00), a separate entry from green,
		// which maps to Color.GREEN.
		colorMap.put("lime", new Color(0x00, 0xFF, 0x00));           
		colorMap.put("limegreen", new Color(0x32, 0xCD, 0x32));      
		colorMap.put("forestgreen", new Color(0x22, 0x8B, 0x22));    
		colorMap.put("darkgreen", new Color(0x00, 0x64, 0x00));       
		colorMap.put("seagreen", new Color(0x2E, 0x8B, 0x57));       
		colorMap.put("mediumseagreen", new Color(0x3C, 0xB3, 0x71)); 
		colorMap.put("springgreen", new Color(0x00, 0xFF, 0x7F));    
		colorMap.put("lightgreen", new Color(0x90, 0xEE, 0x90));     
		colorMap.put("olive", new Color(0x80, 0x80, 0x00));           
		colorMap.put("olivedrab", new Color(0x6B, 0x8E, 0x23));      
		colorMap.put("darkolivegreen", new Color(0x55, 0x6B, 0x2F));  
        
		// aqua maps to the same Color.CYAN constant as cyan, so the two names give equal colors.
		colorMap.put("aqua", Color.CYAN);          
		colorMap.put("turquoise", new Color(0x40, 0xE0, 0xD0));      
		colorMap.put("darkturquoise", new Color(0x00, 0xCE, 0xD1));  
		colorMap.put("lightcyan", new Color(0xE0, 0xFF, 0xFF));      
		colorMap.put("darkcyan", new Color(0x00, 0x8B, 0x8B));        
		colorMap.put("teal", new Color(0x00, 0x80, 0x80));            
		colorMap.put("navy", new Color(0x00, 0x00, 0x80));            
		colorMap.put("darkblue", new Color(0x00, 0x00, 0x8B));        
		colorMap.put("mediumblue", new Color(0x00, 0x00, 0xCD));      
		colorMap.put("royalblue", new Color(0x41, 0x69, 0xE1));      
		colorMap.put("steelblue", new Color(0x46, 0x82, 0xB4));      
		colorMap.put("dodgerblue", new Color(0x1E, 0x90, 0xFF));     
		colorMap.put("deepskyblue", new Color(0x00, 0xBF, 0xFF));    
		colorMap.put("skyblue", new Color(0x87, 0xCE, 0xEB));       
		colorMap.put("lightskyblue", new Color(0x87, 0xCE, 0xFA));   
		colorMap.put("lightblue", new Color(0xAD, 0xD8, 0xE6));      
		colorMap.put("powderblue", new Color(0xB0, 0xE0, 0xE6));     
        
		colorMap.put("purple", new Color(0x80, 0x00, 0x80));          
		colorMap.put("darkviolet", new Color(0x94, 0x00, 0xD3));     
		colorMap.put("violet", new Color(0xEE, 0x82, 0xEE));         
		colorMap.put("indigo", new Color(0x4B, 0x00, 0x82));         
		colorMap.put("plum", new Color(0xDD, 0xA0, 0xDD));           
		colorMap.put("orchid", new Color(0xDA, 0x70, 0xD6));         
		colorMap.put("mediumorchid", new Color(0xBA, 0x55, 0xD3));   
		colorMap.put("mediumpurple", new Color(0x93, 0x70, 0xDB));   
		colorMap.put("lavender", new Color(0xE6, 0xE6, 0xFA));       
		colorMap.put("lightpink", new Color(0xFF, 0xB6, 0xC1));      
		colorMap.put("hotpink", new Color(0xFF, 0x69, 0xB4));        
		colorMap.put("deeppink", new Color(0xFF, 0x14, 0x93));       
        
		colorMap.put("tan", new Color(0xD2, 0xB4, 0x8C));             
		colorMap.put("beige", new Color(0xF5, 0xF5, 0xDC));           
		colorMap.put("chocolate", new Color(0xD2, 0x69, 0x1E));       
		colorMap.put("sienna", new Color(0xA0, 0x52, 0x2D));          
		colorMap.put("peru", new Color(0xCD, 0x85, 0x3F));           
        
		colorMap.put("snow", new Color(0xFF, 0xFA, 0xFA));           
		colorMap.put("ivory", new Color(0xFF, 0xFF, 0xF0));          
		colorMap.put("silver", new Color(0xC0, 0xC0, 0xC0));         
		colorMap.put("gainsboro", new Color(0xDC, 0xDC, 0xDC));      
		colorMap.put("whitesmoke", new Color(0xF5, 0xF5, 0xF5));     
		colorMap.put("slategray", new Color(0x70, 0x80, 0x90));      
		// slategray and slategrey, like dimgray and dimgrey below, hold equal RGB values under
		// both spellings.
		colorMap.put("slategrey", new Color(0x70, 0x80, 0x90));      
		colorMap.put("dimgray", new Color(0x69, 0x69, 0x69));        
		colorMap.put("dimgrey", new Color(0x69, 0x69, 0x69));        
    }
    
 
    /**
     * Prints sample lookups: "Blue" and "FORESTGREEN" match despite their case, "notacolor" prints
     * null, the default overload falls back to black, and the total is the table size.
     */
    public static void main(String[] args) {
        // Test some colors
        System.out.println("Red: " + getColor("red"));
        System.out.println("Blue: " + getColor("Blue"));
        System.out.println("FORESTGREEN: " + getColor("FORESTGREEN"));
        System.out.println("Unknown color: " + getColor("notacolor"));
        System.out.println("Unknown with default: " + getColor("notacolor", Color.BLACK));
        System.out.println("Has 'navy': " + hasColor("navy"));
        System.out.println("Has 'notacolor': " + hasColor("notacolor"));
        System.out.println("Total colors: " + getAllColors().size());
    }
  
    /**
     * A new HashMap is built on each call, so changes to the result do not reach the table.
     */
    static Map<String, Color> getAllColors() {
        return new HashMap<String, Color>(colorMap);
    }
    
  
    static Color getColor(String colorName) {
        // A null name is checked before toLowerCase is called and gives null, the same as an
        // unknown name.
        if (colorName == null) {
            return null;
        }
        // Lowercasing the input makes mixed-case names match, e.g. "FORESTGREEN" finds the
        // "forestgreen" key.
        return colorMap.get(colorName.toLowerCase());
    }
    
    static Color getColor(String colorName, Color defaultColor) {
        Color color = getColor(colorName);
        // The default is used only when the lookup gives null, that is for a null or unknown name;
        // a null default then gives null.
        return (color != null) ? color : defaultColor;
    }
 
    /**
     * A null name gives false rather than being lowercased.
     */
    static boolean hasColor(String colorName) {
        if (colorName == null) {
            return false;
        }
        // Uses the same lowercasing as getColor, and since no value in the table is null, this is
        // true exactly when getColor finds a color.
        return colorMap.containsKey(colorName.toLowerCase());
    }
}
