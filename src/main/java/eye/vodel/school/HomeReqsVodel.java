package eye.vodel.school;

import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.vodel.Vodel;
import eye.vodel.common.screen.SectionVodel;

/**
 * A section that lists each possible fitness value and allows the user to set a min and a max
 *
 */
public class HomeReqsVodel extends SectionVodel {
   public HomeReqVodel minScore, maxCvar, std, beta, drawdown;

   
   
	/**
	 * Children are added in the order of these init calls.
	 */
	public HomeReqsVodel() {
		// note that this does NOT have a type, it is a section
		setName("home-reqs");
		setLocal(false);
		minScore= new HomeReqVodel();
		init(minScore, "score", "Monthly Average", "<HTML>ex. 1% means the portfolio must gain an average of 1% per month." );
		
		std= new HomeReqVodel();
		init(std, "std", "Std. Deviation", "<HTML>ex. 2% means the portfolio must have a Standard Deviation of less than  2%" );
		
		maxCvar= new HomeReqVodel();
		init(maxCvar, "cvar", "CVaR (5%)", "Maximum Conditional Value At Risk, using the 5th percentile.");
		
		
		beta= new HomeReqVodel();
		init (beta, "monthly-beta", "Monthly Beta", "Monthly Beta of strategy");
		// Changed after init. The boxes read type when they format, so their display follows this
		// change.
		beta.type= EyeType.Integer;
		
		drawdown = new HomeReqVodel();
		init(drawdown, "drawdown", "Max Drawdown", "<HTML>Largest peak to valley loss. <br>ex. 20% means that from a peek, the portfolio lost 20%" );
	} 
	
	/**
	 * Goes through the children, hides the requirements that are not set
	 * and makes the set ones read only.
	 */
	public void configureForStudent() {
		
		for (Vodel child: this) {
			if (child instanceof HomeReqVodel){
				HomeReqVodel req= (HomeReqVodel) child;
				Double min= req.max.getValue();
				Double max= req.min.getValue();
				if (!NumberUtil.isNonZero(min) && !NumberUtil.isNonZero(max)) {  
					req.setNeverRendered(true);
				} else {
					// make the field read only
					req.setReadOnly(true);
				}
			}
		}
		
	}

	private void init (HomeReqVodel vodel, String name, EyeType type, String label, String instructions) {
		vodel.init(name, label, instructions, type);
		add(vodel);
		// Links the requirement back to this section.
		vodel.master= this;
	}
	
	private void init (HomeReqVodel vodel, String name, String label, String instructions) {
		// Requirements default to Percent unless a type is given.
		init(vodel, name, EyeType.Percent, label, instructions);
	}
	
	/**
	 * The report is built up as an HTML string
	 */
	public static class HomeworkReport  {
		public int numCriteria;
		public StringBuilder accum= new StringBuilder("<HTML>");
		public int failed;
		public void append (Object target) {
			accum.append(target);
		}
		
		public void emitFailed (Object ...e) {
			accum.append("<h3><font color = red background = red>");
			for (Object o: e) {
				accum.append(o);
			}
			accum.append("</font></h3>");
		}
		
		public void emitLine (Object ...e) {
			accum.append("<h3>");
			for (Object o: e) {
				accum.append(o);
			}
			accum.append("</h3>");
		}

		@Override
		public String toString() {
			return accum.toString();
		}
	}
	
}
