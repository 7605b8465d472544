/*
 * Legend entry for a time indicator. It is a right-aligned label that shows only a coloured
 * indicator icon, with the indicator's label as its tooltip and as the legend text returned by
 * getLabel.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.LegendItem;
import com.jidesoft.swing.StyledLabel;

import eye.swing.Styles;
import eye.vodel.common.graph.TimeIndicator;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class IndicatorLegendItem  implements LegendItem<TimeIndicator, Object> {

    TimeChartView view; 
    
    final JLabel body = new JLabel();
    
    IndicatorIcon icon = new IndicatorIcon(); 
    public TimeIndicator item;
    public StyledLabel label;

    public IndicatorLegendItem(final TimeChartView view, TimeIndicator indicator) {
        body.setFont(Styles.Fonts.lineLabel);
        body.setIcon(icon);
        // setItem runs before view is stored; it touches only the body and the icon.
        setItem(indicator);
        this.view = view;
        
        body.setIconTextGap(0);
        body.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public Component getComponent() {
        return body; 
    }

    public TimeIndicator getItem() {
        return item;
    }

    public String getLabel() {
    	return item.label;
    }

    public Object getSource() {
        return null;
    }

    public void init() {
    }

    /**
     * The public label field must be set before this is called; it is shown or hidden together
     * with the body.
     */
    public void setVisible(boolean visible) {
        label.setVisible(visible);
        body.setVisible(visible);
    }
    
    private void setItem(TimeIndicator indicator) {
        item = indicator;

		body.setToolTipText(indicator.label);
		icon.setColor(indicator.color);
		body.setText("");
	}
}
