/*
 * Pairs an integer type code, zero by default, with a list of NNStroke objects that starts out
 * empty.
 */
package kr.dravevel.papertube.data;

import java.util.LinkedList;

import kr.dravevel.papertube.renderer.NNStroke;

public class DoInfo  {
    public int type = 0;
    public LinkedList<NNStroke> strokeList = new LinkedList<>();

    public DoInfo() {
    }
}
