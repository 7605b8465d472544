package eye.vodel.school;

import eye.transfer.EyeTable;
import eye.vodel.Vodel;
import eye.vodel.common.TableVodel;

/** Overview table of a simulation.
 */
public class SimOverviewVodel extends Vodel {
public TableVodel homeworks;

public SimOverviewVodel() {
	// The table is registered under the name "sim-overview".
	homeworks=add(new TableVodel("sim-overview"));
}

/** For now, let's make up some homework data.
 * The first column is used for the row key, so we are ok.
 * Note that we might want to make this correspond to the underlying homework data rows though...
 * those should be <student, homework> chits.
 * 
 * What do we need? 
 * 		student name 
 * 		last login time? How to we command the parent to tell us this info
 * 		score
 * 		maybe percentage returns
 * 		... test score info
 * 			(use the homeworkReq chits here?)
 */
public void setupMock() {
	EyeTable t=new EyeTable();
	// The first column is the row key, so each student id has to be unique.
	t.addColumnNames("student id", "label","last login", " total returns", "Number of Trades", "Max Draw Down", "Assuming I knew how to calculate it:Score");
	t.addRow("id-1", "Sam Slacker", "1/1/2018", "3%", "3", "-10%", "?");
	t.addRow("id-2", "Average Amy", "2/3/2018", "5%", "-10%", "10", "?");
	t.addRow("id-3", "Gabby Gambler", "2/4/2018", "20%",  "-20%", "?");	
	}
}
