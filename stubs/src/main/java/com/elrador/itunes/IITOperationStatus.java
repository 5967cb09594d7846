// Stand-in for the iTunes COM type library wrappers (com4j, generated from iTunes on Windows), which
// this build cannot have: iTunes is a Windows host program. Only the members the program calls.
package com.elrador.itunes;

import com4j.Com4jObject;

public interface IITOperationStatus extends Com4jObject {
	boolean inProgress();

	IITTrackCollection tracks();
}
