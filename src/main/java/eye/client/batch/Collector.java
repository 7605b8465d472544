package eye.client.batch;

import eye.page.stock.EyeRef;

import java.util.ArrayList;

/** Collects the set of stocks to export */
public abstract class Collector extends ArrayList<EyeRef> {

   /**
    * Implementations add the refs to export to this list themselves.
    */
   public abstract void gatherCandidates(ClientJob job);
}
